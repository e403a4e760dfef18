/*
 * Exposes a tagged capture result's timestamp, which is read again on each access.
 */
package imageinfo

import capture.TaggedCaptureResult

class CaptureResultImageInfo(private val captureResult: TaggedCaptureResult) {
    val timestamp: Long
        get() = captureResult.timestamp
}
