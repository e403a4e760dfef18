/*
 * Shared UUID constant, exposed to Java as a static field.
 */
package media

import java.util.UUID

object MediaConstants {
    @JvmField
    val UUID_NIL = UUID(0L, 0L)
}
