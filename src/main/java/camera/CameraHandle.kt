package camera

import camera2.CameraController

/**
 * shouldReopen answers with the flag fixed at construction.
 */
class CameraHandle(val device: CameraController, private val activeResume: Boolean) {
    fun shouldReopen() = activeResume
}

class CaptureQueue(private val sink: (List<Any>) -> Unit) {
    val lock = Any()
    val pending = mutableListOf<Any>()

    // Hands on a copy, since the caller clears pending right afterwards.
    fun dispatch(items: List<Any>) = sink(items.toList())
}

class CaptureSession(private val stateCallback: (CaptureSession) -> Unit) {
    /**
     * Passes the given session to the callback, not this one.
     */
    fun notifyClosed(session: CaptureSession) = stateCallback(session)
}
