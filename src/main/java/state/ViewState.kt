package state

import collect.DocumentSetNative
import listeners.ViewListener
import view.ViewHost
import viewsource.ViewPeriod

class RequestListener

class ViewState {
    var value: DocumentSetNative? = null
    var first: ViewListener? = null
    var last: ViewListener? = null
    var current: ViewListener? = null
    val lock = ViewPeriod()
    var timeline: List<ViewPeriod> = emptyList()

    fun update(timeline: List<ViewPeriod>) {
        this.timeline = timeline
    }

    companion object {
        // The queue item the host is on; with an empty queue, the playing item if the host is on it.
        fun of(host: ViewHost?, queue: DocumentSetNative?, playing: ViewListener?, period: ViewPeriod?): ViewListener? {
            // A null host or a null current uid gives null.
            val item = ViewListener(host?.currentUid() ?: return null)
            // Items compare by periodUid; period is not read.
            return if (queue.isNullOrEmpty()) playing?.takeIf { it == item } else queue.firstOrNull { it == item }
        }
    }
}
