/*
 * The mutable state of a countdown plus a lock object. release() runs the callback on every call,
 * with no check of remaining.
 */
package counting

class CountDownGate(count: Int, private val onRelease: Runnable) {
    val lock = Any()
    var cancelled = false
    var remaining = count
    var failure: Exception? = null

    fun release() = onRelease.run()
}
