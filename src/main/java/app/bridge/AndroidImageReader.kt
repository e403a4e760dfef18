/*
 * Adapts a platform ImageReader to ImageReaderSource. Size, format, surface and close pass
 * straight through to the reader. Each acquired image becomes a small CameraImage snapshot that
 * keeps its width, height and timestamp, and the platform image is then closed at once. Listener
 * callbacks arrive on the main looper and are re-posted to the caller's executor. ListenerAdapter
 * lets a wrapper report itself instead of the reader that fired.
 */
package app.bridge

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import camera.ImageAvailableListener
import camera.ImageReaderSource
import camera.TagBundle
import capture.TaggedCaptureResult
import core.CameraImage
import imageinfo.CaptureResultImageInfo
import java.util.concurrent.Executor

class AndroidImageReader(private val reader: ImageReader) : ImageReaderSource {
    private class ReaderImage(image: Image) : CameraImage {
        /**
         * These values are read in the constructor while the platform image is still open, because
         * the caller's use block closes it right afterwards.
         */
        override val width = image.width
        override val height = image.height
        /**
         * Only the image timestamp is carried, with a null capture result and the shared empty tag
         * bundle.
         */
        override val imageInfo = CaptureResultImageInfo(TaggedCaptureResult(null, TagBundle.EMPTY, image.timestamp))
    }

    override fun getHeight(): Int = reader.height

    override fun getWidth(): Int = reader.width

    override fun getMaxImages(): Int = reader.maxImages

    override fun getImageFormat(): Int = reader.imageFormat

    override fun getSurface(): Surface = reader.surface

    /**
     * use closes the platform image as soon as the snapshot is built, which frees the reader's
     * slot. A null result means no image was ready.
     */
    override fun acquireLatestImage(): CameraImage? = reader.acquireLatestImage()?.use { ReaderImage(it) }

    override fun acquireNextImage(): CameraImage? = reader.acquireNextImage()?.use { ReaderImage(it) }

    override fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor) {
        // The callback passes this adapter, not the platform reader, to the listener, and it runs
        // on the given executor.
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(this) } }, Handler(Looper.getMainLooper()))
    }

    override fun clearOnImageAvailableListener() {
        reader.setOnImageAvailableListener(null, null)
    }

    override fun close() {
        reader.close()
    }
}

// Reports the wrapping source rather than the reader that fired.
class ListenerAdapter(kind: Int, private val source: ImageReaderSource, private val listener: ImageAvailableListener) :
    ImageAvailableListener {
    override fun onImageAvailable(reader: ImageReaderSource) = listener.onImageAvailable(source)
}
