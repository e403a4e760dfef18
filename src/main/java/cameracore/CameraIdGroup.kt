/*
 * A camera id list with an opaque compatibility id, and an exception that wraps a camera-listing
 * failure.
 */
package cameracore

data class CameraIdGroup(val cameraIds: List<String>, val compatibilityId: Any?)

class CameraListFailure(cause: Throwable) : Exception(cause)
