/*
 * A player holding a controller that switches a playback session active or inactive.
 */
package player

import playback.SessionContract

fun interface PlaybackController {
    fun setActive(session: SessionContract, active: Boolean)
}

class PlayerImpl(@JvmField val playbackController: PlaybackController, @JvmField val playbackSession: SessionContract)

interface PlayerListener
