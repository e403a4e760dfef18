/*
 * Defines the method result contract and the restoration channel's state: wait mode, data, request
 * and provide flags, and a pending result. packageData wraps data in a map that is marked enabled.
 */
package methodchannel

interface MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

class RestorationChannel(@JvmField val waitForRestorationData: Boolean) {
    @JvmField
    var restorationData: ByteArray? = null

    @JvmField
    var frameworkHasRequestedData = false

    @JvmField
    var engineHasProvidedData = false

    @JvmField
    var pendingResult: MethodResult? = null

    companion object {
        @JvmStatic
        fun packageData(data: ByteArray?): Map<String, Any?> = mapOf("enabled" to true, "data" to data)
    }
}
