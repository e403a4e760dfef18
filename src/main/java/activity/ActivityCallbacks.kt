/*
 * CallbackTask packs a callback together with its ComponentHolder so the call can run later as a
 * plain Runnable.
 */
package activity

import components.ComponentHolder

fun interface ActivityCallback {
    fun onCallback(holder: ComponentHolder)
}

class CallbackTask(private val callback: ActivityCallback, private val holder: ComponentHolder) : Runnable {
    override fun run() = callback.onCallback(holder)
}
