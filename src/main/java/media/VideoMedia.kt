/*
 * Video width and height as a value type, plus an empty format marker.
 */
package media

data class VideoDimensions(val width: Int, val height: Int)

class TrackFormat
