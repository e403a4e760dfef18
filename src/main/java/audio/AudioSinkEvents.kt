/*
 * Delivers audio sink errors to the listener held by a DrmEventDispatcher. EventTask does this
 * only for kind 8, and a missing listener drops the error.
 */
package audio

import drm.DrmEventDispatcher

fun interface AudioEventListener {
    fun onAudioSinkError(error: Exception)
}

class AudioRenderer(@JvmField val eventDispatcher: DrmEventDispatcher)

class EventTask(private val dispatcher: DrmEventDispatcher, private val payload: Exception, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 8) dispatcher.listener?.onAudioSinkError(payload)
    }
}
