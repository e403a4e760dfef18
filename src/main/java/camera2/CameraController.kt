/*
 * Opens a camera through CameraManager and tracks the device that comes back. open sets the state
 * and registers one device callback, which stores the device once it opens and closes and forgets
 * it on disconnect or error. reopen closes any current device first. updateCaptureSession
 * recomputes the ids of use cases that are both attached and active. CameraControl hands out
 * rising session-update ids, and SessionUpdateWaiter completes a Completer once a capture result
 * tagged with a high enough id arrives.
 */
package camera2

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import camera.CameraState
import camera.UseCaseAttachment
import concurrent.Completer

class UseCaseAttachState {
    /**
     * Insertion order is kept, and sessionUseCaseIds inherits that order.
     */
    val attachments: MutableMap<String, UseCaseAttachment> = LinkedHashMap()
}

class CameraController(
    private val manager: CameraManager,
    private val cameraId: String,
    val attachState: UseCaseAttachState = UseCaseAttachState()
) {
    /**
     * Here only open changes this, to OPENING; the device callback never updates it.
     */
    var state = CameraState.INITIALIZED
    var device: CameraDevice? = null
        /**
         * Non-null only from onOpened until that same device is dropped.
         */
        private set
    var sessionUseCaseIds: Set<String> = emptySet()
        private set

    private val deviceCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            device = camera
        }

        override fun onDisconnected(camera: CameraDevice) = drop(camera)

        override fun onError(camera: CameraDevice, error: Int) = drop(camera)
    }

    // A null handler delivers the device callback on the calling thread's looper.
    fun open(scheduled: Boolean) {
        state = CameraState.OPENING
        // openCamera can throw CameraAccessException or SecurityException synchronously, and then
        // state stays OPENING.
        manager.openCamera(cameraId, deviceCallback, null)
    }

    fun reopen(scheduled: Boolean) {
        // Closing the old device first frees the camera before the new open; drop also clears
        // device.
        device?.let { drop(it) }
        open(scheduled)
    }

    private fun drop(camera: CameraDevice) {
        camera.close()
        // The identity check means a callback for a device that has already been replaced closes
        // that device but keeps the current one.
        if (device === camera) device = null
    }

    fun debugLog(message: String, throwable: Throwable?) {
        Log.d("Camera2CameraImpl", "{$this} $message", throwable)
    }

    fun updateCaptureSession() {
        // With front attached and active, back attached but inactive, and rear active but
        // detached, the result is {front}.
        sessionUseCaseIds = attachState.attachments.filterValues { it.active && it.attached }.keys
    }
}

fun interface CaptureResultListener {
    /**
     * SessionUpdateWaiter's listener returns true once its target id has been reached.
     */
    fun onCaptureResult(result: TotalCaptureResult): Boolean
}

class CaptureResultDispatcher {
    val listeners: MutableSet<CaptureResultListener> = HashSet()
}

class CameraControl(val resultDispatcher: CaptureResultDispatcher) {
    /**
     * Post-increment: the first update gets 0, the next gets 1.
     */
    private var nextSessionUpdateId = 0L

    // No session config is held here: each update only takes the next session-update id.
    @Synchronized
    fun updateSessionConfigSync(): Long = nextSessionUpdateId++
}

// Completes once a capture result's request tag (a Long session-update id) reaches sessionUpdateId.
class SessionUpdateWaiter(private val control: CameraControl, private val sessionUpdateId: Long) : (Completer) -> Any? {
    override fun invoke(completer: Completer): Any? {
        // An untagged request or a non-Long tag counts as -1 and never reaches an id of 0 or more.
        // A tag of 5 satisfies waits for any id up to 5. Later matching results call set again,
        // which Completer ignores once the future is done.
        control.resultDispatcher.listeners.add(CaptureResultListener { result ->
            ((result.request?.tag as? Long ?: -1L) >= sessionUpdateId).also { if (it) completer.set(null) }
        })
        // The string is only a label; the outcome reaches callers through the completer's future.
        return "waitForSessionUpdateId:$sessionUpdateId"
    }
}
