package playback

import media.VideoDimensions

class EventSource

class VideoEventInfo

data class VideoDimensionsEvent(val dimensions: VideoDimensions)

// Writers of decoder counters hold this object's monitor.
class DecoderStats
