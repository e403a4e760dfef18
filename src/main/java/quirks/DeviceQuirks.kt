package quirks

import camera.Quirk
import java.util.concurrent.ConcurrentHashMap

// The quirks that apply to this device, keyed by exact class. None is known to apply by default.
object DeviceQuirks {
    @JvmField
    val quirks: MutableMap<Class<*>, Quirk> = ConcurrentHashMap()
}
