package util

import playback.VideoEventInfo
import renderer.AnalyticsCollector

/**
 * The time is read from the collector when forward runs, not when the info was made.
 */
object ListenerUtil {
    // 1016: the "video decoder initialized" event, the one that carries video event info.
    fun forward(host: AnalyticsCollector, info: VideoEventInfo) = host.sendEvent(host.currentEventTime(), 1016, info)
}
