// Stand-in for the platform-views controller: records each end-of-frame step and its flag.
package io.flutter.plugin.platform

class q_2 {
    val frames = mutableListOf<Boolean>()

    fun f(flag: Boolean) {
        frames += flag
    }
}
