// Stand-in for the auth plugin's switch runnable: records each (target, kind) step it runs.
package io.flutter.plugins.firebase.auth

class c_2(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        runs += target to kind
    }

    companion object {
        val runs = mutableListOf<Pair<Any?, Int>>()
    }
}
