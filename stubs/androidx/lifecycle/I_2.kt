// Stand-in for the process lifecycle owner (started/resumed counts, pause/stop flags), its registry and events.
package androidx.lifecycle

class I_2 {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = w_2()
}

class w_2 {
    val events = mutableListOf<n_2>()

    fun e(event: n_2) {
        events += event
    }
}

enum class n_2 { ON_PAUSE, ON_STOP }
