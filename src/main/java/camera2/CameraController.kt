package camera2

import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import camera.CameraState
import camera.UseCaseAttachment
import concurrent.Completer

class UseCaseAttachState {
    val attachments: MutableMap<String, UseCaseAttachment> = LinkedHashMap()
}

class CameraController(val attachState: UseCaseAttachState = UseCaseAttachState()) {
    var state = CameraState.INITIALIZED
    // How the device was opened, in order: "open(<scheduled>)" or "reopen(<scheduled>)".
    val opens = mutableListOf<String>()
    var sessionUseCaseIds: Set<String> = emptySet()
        private set

    fun open(scheduled: Boolean) = start("open($scheduled)")

    fun reopen(scheduled: Boolean) = start("reopen($scheduled)")

    private fun start(how: String) {
        opens += how
        state = CameraState.OPENING
    }

    fun debugLog(message: String, throwable: Throwable?) {
        Log.d("Camera2CameraImpl", "{$this} $message", throwable)
    }

    fun updateCaptureSession() {
        sessionUseCaseIds = attachState.attachments.filterValues { it.active && it.attached }.keys
    }
}

fun interface CaptureResultListener {
    fun onCaptureResult(result: TotalCaptureResult): Boolean
}

class CaptureResultDispatcher {
    val listeners: MutableSet<CaptureResultListener> = HashSet()
}

class CameraControl(val resultDispatcher: CaptureResultDispatcher) {
    private var nextSessionUpdateId = 0L

    // No session config is held here: each update only takes the next session-update id.
    @Synchronized
    fun updateSessionConfigSync(): Long = nextSessionUpdateId++
}

// Completes once a capture result's request tag (a Long session-update id) reaches sessionUpdateId.
class SessionUpdateWaiter(private val control: CameraControl, private val sessionUpdateId: Long) : (Completer) -> Any? {
    override fun invoke(completer: Completer): Any? {
        control.resultDispatcher.listeners.add(CaptureResultListener { result ->
            ((result.request?.tag as? Long ?: -1L) >= sessionUpdateId).also { if (it) completer.set(null) }
        })
        return "waitForSessionUpdateId:$sessionUpdateId"
    }
}
