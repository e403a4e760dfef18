/*
 * Process-wide mutable state kept in one object: a lock, a counter and an optional executor
 * service.
 */
package audio

import java.util.concurrent.ExecutorService

object AudioReleaser {
    val lock = Any()
    var count = 0
    var executor: ExecutorService? = null
}
