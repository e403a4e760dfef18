/*
 * Event marker types; only VideoDimensionsEvent carries data, the video's dimensions.
 */
package playback

import media.VideoDimensions

class EventSource

class VideoEventInfo

data class VideoDimensionsEvent(val dimensions: VideoDimensions)

class DecoderStats
