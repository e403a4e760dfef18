/*
 * Dispatches player events. ListenerSet calls each listener with a code and an event, in list
 * order. AnalyticsCollector does the same, adding an EventTime. PlayerEngine keeps the current
 * video dimensions and format, and eventHost defaults to the analytics collector.
 */
package renderer

import android.os.SystemClock
import media.TrackFormat
import media.VideoDimensions
import source.MediaPeriodKey

class EventDispatcher(val listener: EngineListener)

class EngineListener(val engine: PlayerEngine)

class PlayerEngine(
    val listeners: ListenerSet,
    val analytics: AnalyticsCollector,
    val eventHost: AnalyticsCollector = analytics,
) {
    var videoDimensions: VideoDimensions? = null
    var videoFormat: TrackFormat? = null
}

class ListenerSet(private val listeners: List<(Int, Any) -> Unit>) {
    fun sendEvent(eventCode: Int, event: Any) = listeners.forEach { it(eventCode, event) }
}

data class EventTime(val realtimeMs: Long, val periodKey: MediaPeriodKey?)

class PeriodQueue {
    var readingPeriodId: MediaPeriodKey? = null
}

class AnalyticsCollector(val periodQueue: PeriodQueue, private val listeners: List<(EventTime, Int, Any) -> Unit>) {
    /**
     * elapsedRealtime counts from boot, including deep sleep, and the null key ties the event to
     * no media period.
     */
    fun currentEventTime() = EventTime(SystemClock.elapsedRealtime(), null)

    fun eventTimeFor(key: MediaPeriodKey) = EventTime(SystemClock.elapsedRealtime(), key)

    fun sendEvent(eventTime: EventTime, eventCode: Int, event: Any) = listeners.forEach { it(eventTime, eventCode, event) }
}
