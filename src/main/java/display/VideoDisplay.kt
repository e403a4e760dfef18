/*
 * A display that keeps one SizeListener, which receives VideoDimensions.
 */
package display

import media.VideoDimensions

fun interface SizeListener {
    fun onSizeChanged(dimensions: VideoDimensions)
}

class VideoDisplay(val sizeListener: SizeListener)
