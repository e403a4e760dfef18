// Stand-in for the Flutter Auth plugin's reply interface, app request and plugin state.
package io.flutter.plugins.firebase.auth

interface s_2 {
    fun c(result: Any?)

    fun a(error: Throwable)
}

class n_2(val a: String)

open class d_2 {
    // Event stream handlers by channel name; c() cancels and forgets them.
    val handlers = HashMap<String, Any>()

    open fun c() = handlers.clear()

    companion object {
        val Z = HashMap<Int, Any>()
    }
}
