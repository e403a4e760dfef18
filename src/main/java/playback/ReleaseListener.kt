/*
 * Functional callback run when something is released.
 */
package playback

fun interface ReleaseListener {
    fun onReleased()
}
