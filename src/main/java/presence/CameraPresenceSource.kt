/*
 * Keeps the last camera list and error. Only updateCameraList sets them, writing cameras first and
 * then error.
 */
package presence

import cameracore.CameraIdGroup
import compat.CameraManagerWrapper

class CameraPresenceSource(val cameraManager: CameraManagerWrapper) {
    @Volatile
    var cameras: List<CameraIdGroup>? = null
        private set
    @Volatile
    var error: Throwable? = null
        private set

    fun updateCameraList(cameras: List<CameraIdGroup>?, error: Throwable?) {
        this.cameras = cameras
        this.error = error
    }
}
