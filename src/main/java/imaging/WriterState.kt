/*
 * Pairs a replaceable ImageWriter with an atomic flag that starts true.
 */
package imaging

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean

class WriterState(var writer: ImageWriter?) {
    val active = AtomicBoolean(true)
}
