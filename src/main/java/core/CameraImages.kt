/*
 * Camera identity and image shapes. CameraIdentifier names a camera by the first of its ids, and
 * SettableImage reports a given size and info instead of the wrapped image's own.
 */
package core

import android.util.Size
import imageinfo.CaptureResultImageInfo

data class CameraIdentifier(val cameraIds: List<String>, val compatibilityId: Any?) {
    val id: String
        get() = cameraIds[0]
}

interface CameraImage {
    val width: Int
    val height: Int
    val imageInfo: CaptureResultImageInfo
}

class SettableImage(image: CameraImage, size: Size, override val imageInfo: CaptureResultImageInfo) : CameraImage {
    override val width = size.width
    override val height = size.height
}
