/*
 * Reads the platform camera id list and turns CameraAccessException into the wrapper's own
 * exception type, keeping the original message and cause.
 */
package compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager

open class CameraManagerWrapper(private val manager: CameraManager) {
    open fun getCameraIdList(): Array<String> =
        try {
            manager.cameraIdList
        } catch (e: CameraAccessException) {
            throw CameraAccessFailure(e.message, e)
        }
}

open class CameraAccessFailure(message: String?, cause: Throwable? = null) : Exception(message, cause)
