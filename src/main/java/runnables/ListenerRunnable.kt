package runnables

import playback.ReleaseListener

// Kind 27 (the only one) tells a ReleaseListener its track was released.
class ListenerRunnable(private val target: Any?, kind: Int) : Runnable {
    /**
     * target must be a ReleaseListener; the cast throws otherwise.
     */
    override fun run() = (target as ReleaseListener).onReleased()
}
