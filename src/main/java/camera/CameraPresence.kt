/*
 * Declares the camera-presence contracts and the provider that tracks them. CameraPresenceProvider
 * holds an optional factory, repository and refresh trigger, plus an active flag, the current
 * camera list, a copy-on-write list of dependent listeners and a set of attached ids. That set
 * changes only through two synchronized methods. notifyCamerasChanged only logs counts. The
 * image-reader interfaces describe a source of camera images with listener hooks, and TagBundle
 * keeps a private copy of its tags.
 */
package camera

import android.view.Surface
import core.CameraIdentifier
import core.CameraImage
import corelog.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface CameraFactory {
    fun updateAvailableCameras(ids: List<String>)

    fun getAvailableCameraIds(): Set<String>
}

fun interface CameraIdsListener {
    fun onCameraIdsUpdated(ids: List<String>)
}

/**
 * Every repository is also a CameraIdsListener, so it can be registered wherever a listener is
 * expected.
 */
interface CameraRepository : CameraIdsListener {
    fun updateCameraIds(ids: List<String>)

    // The rollback reaches the repository through this name, so it must do the same update.
    override fun onCameraIdsUpdated(ids: List<String>) = updateCameraIds(ids)
}

fun interface RefreshTrigger {
    fun trigger()
}

interface CameraIdsObserver<T> {
    fun onNewData(value: T)

    fun onError(t: Throwable)
}

class CameraPresenceProvider(
    @JvmField val cameraFactory: CameraFactory?,
    @JvmField val cameraRepository: CameraRepository?,
    @JvmField val refreshTrigger: RefreshTrigger?
) {
    @JvmField
    val isActive = AtomicBoolean(true)

    @JvmField
    @Volatile
    var currentCameras: List<CameraIdentifier> = emptyList()

    @JvmField
    val dependentListeners: MutableList<CameraIdsListener> = CopyOnWriteArrayList()

    /**
     * Guarded by the provider's monitor. Adding an existing id or removing an absent one changes
     * nothing.
     */
    private val attached = HashSet<String>()

    @Synchronized
    fun attachCamera(id: String) {
        attached.add(id)
    }

    @Synchronized
    fun detachCamera(id: String) {
        attached.remove(id)
    }

    fun notifyCamerasChanged(added: Set<CameraIdentifier>, removed: Set<CameraIdentifier>) {
        // Only the counts are logged, and nothing is logged for an empty set.
        if (added.isNotEmpty()) Logger.debug("CameraPresencePrvdr", "Notifying ${added.size} cameras added.")
        if (removed.isNotEmpty()) Logger.debug("CameraPresencePrvdr", "Notifying ${removed.size} cameras removed.")
    }
}

fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderSource)
}

interface ImageReaderSource {
    fun getHeight(): Int

    fun getWidth(): Int

    fun getMaxImages(): Int

    fun getImageFormat(): Int

    fun getSurface(): Surface

    fun clearOnImageAvailableListener()

    fun close()

    fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor)

    fun acquireLatestImage(): CameraImage?

    fun acquireNextImage(): CameraImage?
}

interface Quirk

class TagBundle(tags: Map<String, Any?>) {
    /**
     * The map is copied, so later changes to the caller's map do not reach this bundle.
     */
    private val tags = HashMap(tags)

    companion object {
        @JvmField
        val EMPTY = TagBundle(emptyMap())
    }
}
