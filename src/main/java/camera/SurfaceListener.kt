/*
 * Carries one CameraCaptureSession.StateCallback as a read-only property.
 */
package camera

import android.hardware.camera2.CameraCaptureSession

class SurfaceListener(val callback: CameraCaptureSession.StateCallback)
