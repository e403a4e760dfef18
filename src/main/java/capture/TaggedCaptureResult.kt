package capture

import android.hardware.camera2.CaptureResult
import camera.TagBundle

class TaggedCaptureResult(val captureResult: CaptureResult?, val tagBundle: TagBundle, val timestamp: Long)
