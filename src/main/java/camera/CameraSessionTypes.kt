/*
 * Small camera session types: the open states, a use case's attached and active flags, a session
 * error callback with its single error kind, and a processing node whose released flag only it can
 * set.
 */
package camera

enum class CameraState { INITIALIZED, OPENING, REOPENING, REOPENING_QUIRK }

class UseCaseAttachment(val attached: Boolean, var active: Boolean)

fun interface SessionErrorHandler {
    fun onError(setup: CaptureSessionSetup, kind: SessionErrorKind)
}

class CaptureSessionSetup

enum class SessionErrorKind { SESSION_ERROR_SURFACE_NEEDS_RESET }

class ProcessingNode {
    /**
     * Set only by release() and never turned back to false.
     */
    var released = false
        private set

    fun release() {
        released = true
    }
}
