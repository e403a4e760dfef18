// Stand-in for the camera library's device quirk for extra supported surface combinations (no per-device check).
package androidx.camera.camera2.internal.compat.quirk

import camera.Quirk

class ExtraSupportedSurfaceCombinationsQuirk : Quirk
