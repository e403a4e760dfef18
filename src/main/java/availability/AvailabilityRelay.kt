/*
 * Carries one CameraManager.AvailabilityCallback as a read-only property.
 */
package availability

import android.hardware.camera2.CameraManager

class AvailabilityRelay(val callback: CameraManager.AvailabilityCallback)
