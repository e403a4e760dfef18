/*
 * A capture-result wrapper whose only exposed value is the timestamp.
 */
package capture

import android.hardware.camera2.CaptureResult
import camera.TagBundle

class TaggedCaptureResult(captureResult: CaptureResult?, tagBundle: TagBundle, val timestamp: Long)
