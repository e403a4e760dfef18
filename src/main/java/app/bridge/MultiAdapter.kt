/*
 * Gathers many unrelated callback and delegate roles into one class, MultiAdapter, whose behaviour
 * depends on the integer kind and on the object held in target. Each constructor fixes kind and
 * builds or stores target. Most interface methods then cast target to the one type they expect, so
 * calling a method meant for another role throws ClassCastException. The roles include forwarding
 * Dart messages, answering restoration and spell-check method calls, reconciling camera presence
 * with rollback, measuring list children, wrapping an image reader, completing futures and tasks,
 * and scheduling submenu hover work.
 */
package app.bridge

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.MenuItem
import android.view.Surface
import android.view.View
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import audio.AudioRenderer
import audio.EventTask
import camera.CameraIdsListener
import camera.CameraIdsObserver
import camera.CameraPresenceProvider
import camera.ImageAvailableListener
import camera.ImageReaderSource
import camera.Quirk
import camera.TagBundle
import capture.TaggedCaptureResult
import channel.MethodCall
import channels.PlatformChannel
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.f_2
import com.google.android.gms.common.internal.u_2
import com.google.android.gms.internal.base.zaa
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import compat.ContextCompat
import concurrent.Completer
import core.CameraIdentifier
import core.CameraImage
import core.SettableImage
import corelog.Logger
import crypto.CryptoConfig
import drm.DrmEventDispatcher
import drm.DrmSessionException
import embedding.RendererHost
import embedding.RendererHostState
import engine.DartExecutor
import engine.DartMessenger
import firebase.TaskListSource
import flow.ForwardingCollector
import futures.FutureCallback
import handlers.SharedHandler
import imageinfo.CaptureResultImageInfo
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.editing.SpellCheckPlugin
import io.flutter.plugin.editing.b_2
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import logging.MediaLog
import media.MediaConstants
import menu.CascadingPopup
import menu.MenuInfo
import menu.MenuItemModel
import menu.MenuModel
import messaging.JsonMessageCodec
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MessageSender
import messaging.MethodCallHandler
import messaging.ReplyCallback
import methodchannel.MethodResult
import methodchannel.RestorationChannel
import playback.SessionContract
import player.PlayerImpl
import player.PlayerListener
import profile.ProfileInstallCallback
import quirks.DeviceQuirks
import recycler.ChildBoundsCallback
import recycler.ListLayoutManager
import recycler.ListLayoutParams
import runnables.DeferredTask
import store.BoundedStore
import systemchannels.SpellCheckChannel
import telemetry.TelemetryClient
import telemetry.TelemetryService
import widget.ItemHoverListener

// One adapter class; what it does depends on [kind] and on the type of [target].
class MultiAdapter : ImageReaderSource, CameraIdsObserver<Any?>, FutureCallback<Any?>, RendererHost, MessageSender,
    RemoteCall<Any, Void>, MethodCallHandler, ProfileInstallCallback, ChildBoundsCallback, Flow<Any?>,
    SessionContract, b_2, ItemHoverListener, PlayerListener, SuccessContinuation<Any?, Any?>
{
    /**
     * Selects the role. A constructor sets it once and it never changes afterwards; onMethodCall
     * and the kind-only constructor branch on it.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the object that each method casts to its own expected type. It is a public var, so
     * code outside this class can replace it after construction.
     */
    @JvmField
    var target: Any? = null

    /**
     * Accepts any target with any kind, so the caller must pair them correctly: the methods later
     * invoked on this instance will cast target to their own type.
     */
    constructor(target: Any?, kind: Int)
    {
        this.kind = kind
        this.target = target
    }

    /**
     * Always uses kind 27 and keeps the task list source as target.
     */
    constructor(source: TaskListSource, variant: Int, extra: Int)
    {
        kind = 27
        target = source
    }

    /**
     * Creates the navigation channel on the executor with the JSON method codec and registers a
     * SharedHandler as its method call handler. target keeps the channel, not the executor.
     */
    constructor(executor: DartExecutor)
    {
        kind = 12
        val handler = SharedHandler(6)
        val channel = PlatformChannel(executor, "flutter/navigation", JsonMethodCodec.INSTANCE, null, 17)
        target = channel
        channel.setMethodCallHandler(handler)
    }

    constructor(list: List<Any?>)
    {
        kind = 2
        // Copies the list, so later changes to the caller's list do not affect the quirk lookups
        // below, which iterate this copy.
        target = ArrayList<Any?>(list)
    }

    constructor(kind: Int)
    {
        this.kind = kind
        // Only kinds 10, 19 and 28 create a target here. Any other kind leaves target null until
        // outside code assigns it.
        when (kind)
        {
            10 -> target = SparseArray<Any?>()
            19 -> target = BoundedStore(3)
            28 ->
            {
                // The cast is nullable, so target holds null when the device quirk set has no
                // entry for this class.
                target = DeviceQuirks.quirks.get(ExtraSupportedSurfaceCombinationsQuirk::class.java)
                        as ExtraSupportedSurfaceCombinationsQuirk?
            }
        }
    }

    constructor(messenger: MessageSender)
    {
        kind = 11
        // Keeps a key event channel that uses the JSON message codec; no handler is registered on
        // it here.
        target = PlatformChannel(messenger, "flutter/keyevent", JsonMessageCodec.INSTANCE, null, 16)
    }

    /**
     * Detects a restore from backup by using a marker file in the no-backup directory, which
     * Android leaves out of backups. After a restore the marker is missing while the restored
     * preferences may still have entries. When the marker is newly created and the preferences are
     * not empty, they are cleared.
     */
    constructor(context: Context)
    {
        kind = 18
        val sp = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        target = sp
        val noBackupFilesDir = ContextCompat.getNoBackupFilesDir(context)
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        // Once the marker exists, every later construction skips the check and the clearing.
        if (!file.exists())
        {
            try
            {
                // createNewFile returns false if the file already exists by now, and in that case
                // nothing is cleared.
                if (file.createNewFile())
                {
                    var isBlank = false
                    synchronized(this) {
                        isBlank = sp.all.isEmpty()
                    }
                    if (!isBlank)
                    {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            // commit writes synchronously, so the cleared state is on disk before
                            // the constructor returns.
                            sp.edit().clear().commit()
                        }
                    }
                }
            }
            catch (e: IOException)
            {
                // A failure to create the file is only logged at debug level and otherwise ignored.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG))
                {
                    Log.d(
                        "FirebaseMessaging",
                        "Error creating file in no backup dir: " + e.message
                    )
                }
            }
        }
    }

    // kind 13: restoration data channel; otherwise: spell check channel
    override fun onMethodCall(call: MethodCall, result: MethodResult)
    {
        // kind 13 serves the restoration channel held in target; every other kind treats target as
        // a spell check channel.
        when (kind)
        {
            13 ->
            {
                val restorationChannel = target as RestorationChannel
                val method = call.method
                val arguments = call.arguments
                // "put" stores the raw bytes, where null is allowed, and replies null. Any method
                // other than "get" or "put" is answered as not implemented.
                if (method != "get")
                {
                    if (method != "put")
                    {
                        result.notImplemented()
                    }
                    else
                    {
                        restorationChannel.restorationData = arguments as ByteArray?
                        result.success(null)
                    }
                }
                else
                {
                    // For "get", the request is recorded first. If the engine has not provided
                    // data yet and waiting is enabled, the result is parked in pendingResult to be
                    // answered later; otherwise the reply carries the packaged current data at
                    // once.
                    restorationChannel.frameworkHasRequestedData = true
                    if (!restorationChannel.engineHasProvidedData && restorationChannel.waitForRestorationData)
                    {
                        restorationChannel.pendingResult = result
                    }
                    else
                    {
                        result.success(RestorationChannel.packageData(restorationChannel.restorationData))
                    }
                }
            }
            else ->
            {
                val channel = target as SpellCheckChannel
                // When no spell check handler is set, the method returns without calling result at
                // all.
                if (channel.spellCheckHandler != null)
                {
                    val method = call.method
                    val arguments = call.arguments
                    if (method != "SpellCheck.initiateSpellCheck")
                    {
                        result.notImplemented()
                    }
                    else
                    {
                        try
                        {
                            // Arguments must be a list holding the locale first and the text
                            // second. A wrong shape throws ClassCastException or
                            // IndexOutOfBoundsException, which propagate; only
                            // IllegalStateException becomes an error reply.
                            val list = arguments as ArrayList<*>
                            val locale = list[0] as String
                            val text = list[1] as String
                            (channel.spellCheckHandler as SpellCheckPlugin).initiateSpellCheck(locale, text, result)
                        }
                        catch (e: IllegalStateException)
                        {
                            result.error(null, "error", e.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles a new camera list with the camera factory and the provider in target. It does
     * nothing while the provider is inactive or has no factory.
     */
    override fun onNewData(value: Any?)
    {
        // A null list is treated as an empty one, so every camera is reported as gone.
        val cameras = value as List<*>?
        if ((target as CameraPresenceProvider).isActive.get())
        {
            val cameraFactory = (target as CameraPresenceProvider).cameraFactory
            if (cameraFactory != null)
            {
                val presentIds: List<String> = if (cameras != null)
                    cameras.map { (it as CameraIdentifier).id }
                else
                    emptyList()

                // If the factory rejects the ids, the provider state stays untouched and a refresh
                // is triggered instead.
                try
                {
                    cameraFactory.updateAvailableCameras(presentIds)
                }
                catch (e: Exception)
                {
                    Logger.warn("CameraPresencePrvdr", "CameraFactory failed to update. Triggering refresh.", e)
                    (target as CameraPresenceProvider).refreshTrigger?.trigger()
                    return
                }

                // The final set comes from the ids the factory reports after the update, not from
                // the incoming list. For example, if [0,1,2] comes in and the factory then reports
                // [0,1], finalCameras wraps only 0 and 1.
                val finalAvailable = cameraFactory.getAvailableCameraIds()
                val finalCameras = finalAvailable.map { id ->
                    CameraIdentifier(arrayListOf(id), null)
                }

                val provider = target as CameraPresenceProvider
                val previous = provider.currentCameras.toList()
                // The list comparison is order-sensitive. Previous [0,1] against final [1,0]
                // continues, with added and removed both empty, and the repository and listeners
                // still receive [1,0].
                if (finalCameras == previous) return

                val previousSet = previous.toSet()
                val newSet = finalCameras.toSet()
                // The set differences give the diff. For example, previous {0,1} and new {1,2}
                // give added {2} and removed {0}.
                val added = newSet - previousSet
                val removed = previousSet - newSet

                // Holds everything already updated, for rolling back on failure
                val notified = ArrayList<Any>()
                val newIdList: List<String> = finalCameras.map { it.id }

                // Rollback order matters: cameras in removed are detached first, then repository
                // and listeners get newIdList, and only then does currentCameras change and added
                // get attached. If any step throws, the catch re-sends the previous id list in
                // reverse order, re-attaches removed, detaches added and restores currentCameras.
                try
                {
                    removed.forEach { provider.detachCamera(it.id) }

                    val repository = provider.cameraRepository
                    if (repository != null)
                    {
                        Logger.debug("CameraPresencePrvdr", "Updating CameraRepository...")
                        repository.updateCameraIds(newIdList)
                        // An entry is recorded only after its update returns, so the rollback
                        // targets only those that accepted the new list.
                        notified.add(repository)
                        Logger.debug("CameraPresencePrvdr", "CameraRepository updated successfully.")
                    }

                    if (provider.dependentListeners.isNotEmpty())
                    {
                        Logger.debug("CameraPresencePrvdr", "Updating ${provider.dependentListeners.size} dependent listeners...")
                        for (listener in provider.dependentListeners)
                        {
                            listener.onCameraIdsUpdated(newIdList)
                            notified.add(listener)
                        }
                    }

                    // currentCameras changes before the added cameras are attached, and the change
                    // notification comes last, after all steps succeeded.
                    provider.currentCameras = finalCameras
                    added.forEach { provider.attachCamera(it.id) }

                    provider.notifyCamerasChanged(added, removed)
                }
                catch (e: Exception)
                {
                    Logger.warn("CameraPresencePrvdr", "A core module failed to update. Rolling back changes.", e)

                    // Rollback sends the ids that were current before this call.
                    val rollbackIds = previous.map { it.id }
                    // Rollback walks the list in reverse order. Each failure is logged and
                    // skipped, so the remaining entries are still restored.
                    for (item in notified.asReversed())
                    {
                        val listener = item as CameraIdsListener
                        try
                        {
                            listener.onCameraIdsUpdated(rollbackIds)
                        }
                        catch (re: Exception)
                        {
                            Logger.warn("CameraPresencePrvdr", "Failed to rollback listener: $listener", re)
                        }
                    }

                    // These calls cover the whole removed and added sets, however far the try
                    // block got before throwing.
                    removed.forEach { provider.attachCamera(it.id) }
                    added.forEach { provider.detachCamera(it.id) }
                    provider.currentCameras = previous
                }
            }
        }
    }

    /**
     * Errors from the source only trigger a refresh while the provider is active; otherwise they
     * are dropped silently.
     */
    override fun onError(t: Throwable)
    {
        val provider = target as CameraPresenceProvider
        if (provider.isActive.get())
        {
            Logger.warn("CameraPresencePrvdr", "Error from source camera presence observable. Triggering refresh.", t)
            provider.refreshTrigger?.trigger()
        }
    }

    /**
     * Adds the decoration inset and the margin beyond the view's right edge. For example, right
     * 100, inset 4 and margin 8 give 112.
     */
    override fun getChildEnd(view: View): Int
    {
        val layoutParams = view.layoutParams as ListLayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    /**
     * Subtracts the inset and the margin from the left edge. For example, left 20, inset 4 and
     * margin 8 give 8.
     */
    override fun getChildStart(view: View): Int
    {
        val layoutParams = view.layoutParams as ListLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    override fun getParentEnd(): Int
    {
        // The usable end is the width minus the right padding. For example, 1080 - 16 = 1064.
        val layoutManager = target as ListLayoutManager
        return layoutManager.layoutWidth - layoutManager.paddingRight
    }

    override fun getParentStart(): Int = (target as ListLayoutManager).paddingLeft

    override fun getChildAt(index: Int): View? = (target as ListLayoutManager).getChildAt(index)

    /**
     * Passes null as the task queue, unlike the three-argument overload.
     */
    override fun setMessageHandler(channel: String, handler: MessageHandler?)
    {
        (target as DartMessenger).setMessageHandler(channel, handler, null)
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: SharedHandler?)
    {
        (target as DartMessenger).setMessageHandler(channel, handler, taskQueue)
    }

    /**
     * Sends the message without a reply callback.
     */
    override fun send(channel: String, message: ByteBuffer?)
    {
        (target as DartMessenger).send(channel, message, null)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?)
    {
        (target as DartMessenger).send(channel, message, callback)
    }

    override fun makeBackgroundTaskQueue(options: JsonMethodCodec): SharedHandler =
        (target as DartMessenger).makeBackgroundTaskQueue(options)

    override fun onCompressedProfile()
    {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Logs the name of the result code. For the three error codes, extras is cast to Throwable, so
     * those codes need extras to be a Throwable or null.
     */
    override fun onProfileInstallResult(resultCode: Int, extras: Any?)
    {
        when (resultCode)
        {
            ProfileInstaller.RESULT_INSTALL_SUCCESS ->
            {
                Log.d("ProfileInstaller", "RESULT_INSTALL_SUCCESS")
            }

            ProfileInstaller.RESULT_ALREADY_INSTALLED ->
            {
                Log.d("ProfileInstaller", "RESULT_ALREADY_INSTALLED")
            }

            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION ->
            {
                Log.d("ProfileInstaller", "RESULT_UNSUPPORTED_ART_VERSION")
            }

            ProfileInstaller.RESULT_NOT_WRITABLE ->
            {
                Log.d("ProfileInstaller", "RESULT_NOT_WRITABLE")
            }

            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED ->
            {
                Log.d("ProfileInstaller", "RESULT_DESIRED_FORMAT_UNSUPPORTED")
            }

            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ->
            {
                Log.e("ProfileInstaller", "RESULT_BASELINE_PROFILE_NOT_FOUND", extras as Throwable?)
            }

            ProfileInstaller.RESULT_IO_EXCEPTION ->
            {
                Log.e("ProfileInstaller", "RESULT_IO_EXCEPTION", extras as Throwable?)
            }

            ProfileInstaller.RESULT_PARSE_EXCEPTION ->
            {
                Log.e("ProfileInstaller", "RESULT_PARSE_EXCEPTION", extras as Throwable?)
            }

            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS ->
            {
                Log.d("ProfileInstaller", "RESULT_INSTALL_SKIP_FILE_SUCCESS")
            }

            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS ->
            {
                Log.d("ProfileInstaller", "RESULT_DELETE_SKIP_FILE_SUCCESS")
            }

            else ->
            {
                Log.d("ProfileInstaller", "")
            }
        }
        // The receiver's result code is set after logging, on every path, including unknown codes.
        val broadcastReceiver = target as ProfileInstallReceiver
        broadcastReceiver.setResultCode(resultCode)
    }

    /**
     * Uses isAssignableFrom, so a subclass of c also counts as a match.
     */
    fun containsInstanceOf(c: Class<*>): Boolean
    {
        val it = (target as ArrayList<*>).iterator()
        while (it.hasNext()) {
            val quirk = it.next() as Quirk
            if (c.isAssignableFrom(quirk.javaClass)) return true
        }
        return false
    }

    /**
     * Uses exact class equality, unlike containsInstanceOf. Asking for a base class finds nothing
     * when only a subclass is stored, and the first match wins.
     */
    fun findInstanceOf(c: Class<*>): Quirk?
    {
        val it = (target as ArrayList<*>).iterator()
        while (it.hasNext()) {
            val quirk = it.next() as Quirk
            if (quirk.javaClass == c) return quirk
        }
        return null
    }

    /**
     * Returns a new list in stored order; it is empty when nothing matches.
     */
    fun filterInstancesOf(c: Class<*>): ArrayList<Quirk>
    {
        val list = ArrayList<Quirk>()
        val it = (target as ArrayList<*>).iterator()
        while (it.hasNext()) {
            val quirk = it.next() as Quirk
            if (c.isAssignableFrom(quirk.javaClass)) list.add(quirk)
        }
        return list
    }

    fun getEmptyDetails(): CryptoConfig? =
        null

    fun getConfig(): DrmSessionException? =
        target as DrmSessionException?

    fun getUuid(): UUID =
        MediaConstants.UUID_NIL

    fun getTrackType(): Int =
        1

    /**
     * The error is always logged, but the event is posted only when the dispatcher has a handler;
     * otherwise it is dropped.
     */
    fun reportAudioSinkError(e: Exception)
    {
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (target as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null)
        {
            handler.post(EventTask(dispatcher, e, 8))
        }
    }

    fun onAudioTrackIgnored(dispatcher: DrmEventDispatcher)
    {
    }

    fun onAudioDecoderIgnored(dispatcher: DrmEventDispatcher)
    {
    }

    fun supportsSpellCheck(key: String): Boolean =
        false

    fun setPlayWhenReady(playWhenReady: Boolean)
    {
        val player = target as PlayerImpl
        // Passes the player's session and the flag to its playback controller.
        player.playbackController.setActive(player.playbackSession, playWhenReady)
    }

    /**
     * Cancels only the pending callbacks posted with this menu as their token by onItemHoverEnter.
     */
    override fun onItemHoverExit(menu: MenuModel, item: MenuItem)
    {
        (target as CascadingPopup).subMenuHoverHandler.removeCallbacksAndMessages(menu)
    }

    /**
     * Clears every pending hover callback, since a null token matches all, then finds the hovered
     * menu among the showing menus. It schedules a deferred task with the menu that follows it.
     * For example, with [A,B,C] shown, hovering in B passes C, and hovering in C passes null.
     */
    override fun onItemHoverEnter(menu: MenuModel, item: MenuItemModel)
    {
        val popup = target as CascadingPopup
        val handler = popup.subMenuHoverHandler
        handler.removeCallbacksAndMessages(null)
        val showingMenus = popup.showingMenus
        val size = showingMenus.size
        var index = 0
        while (true)
        {
            if (index >= size)
            {
                index = -1
                break
            }
            // Compares by identity, so an equal but different menu object does not match.
            if (menu === (showingMenus[index] as MenuInfo).menu)
            {
                break
            }
            index++
        }
        // A menu that is not currently showing gets nothing scheduled, although earlier callbacks
        // were already cleared.
        if (index == -1)
        {
            return
        }
        index++
        val nextInfo = if (index < showingMenus.size) showingMenus[index] as MenuInfo else null
        // Uses the menu as the token, so onItemHoverExit for the same menu can cancel the task
        // within its 200 ms delay.
        handler.postAtTime(DeferredTask(this, nextInfo, item, menu, 1), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun attachToRenderer(renderer: FlutterRenderer)
    {
        val state = target as RendererHostState
        val current = state.renderer
        // Calls g with the display listener on any previous renderer before replacing it; the new
        // renderer gets no such call here.
        if (current != null)
        {
            current.g(state.displayListener)
        }
        state.renderer = renderer
    }

    override fun detachFromRenderer()
    {
        val state = target as RendererHostState
        // Alpha 0 hides the view while keeping it in layout, before the renderer is dropped.
        state.view.setAlpha(0.0f)
        val renderer = state.renderer
        if (renderer != null)
        {
            renderer.g(state.displayListener)
        }
        state.renderer = null
    }

    override fun resume()
    {
        val state = target as RendererHostState
        val renderer = state.renderer
        // Without an attached renderer, resume does nothing.
        if (renderer != null)
        {
            renderer.a(state.displayListener)
        }
    }

    override fun then(result: Any?): Task<Any?>
    {
        // Wraps the list, null included, in an already completed task.
        val list = result as List<*>?
        return Tasks.forResult<Any?>(list)
    }

    override fun accept(client: Any, source: TaskCompletionSource<Void>)
    {
        // Builds a parcel from the service, writes target into it with zac.zac and passes it to
        // zad with 1. source is completed with null only if none of these steps throws.
        val gmsClient: f_2 = client as TelemetryClient
        val service: zaa = gmsClient.service as TelemetryService
        val telemetryData = target as u_2?
        val parcel = service.zaa()
        zac.zac(parcel, telemetryData)
        service.zad(1, parcel)
        source.setResult(null)
    }

    override fun onSuccess(result: Any?)
    {
        val completer = target as Completer
        try
        {
            // If set throws, the throwable completes the completer exceptionally instead of
            // reaching the caller.
            completer.set(result)
            return
        }
        catch (e: Throwable)
        {
            completer.setException(e)
            return
        }
    }

    override fun onFailure(t: Throwable)
    {
        (target as Completer).setException(t)
    }

    /**
     * Collects the upstream flow in target through a ForwardingCollector wrapping the caller's
     * collector, and suspends until that collection ends.
     */
    override suspend fun collect(collector: FlowCollector<Any?>)
    {
        (target as Flow<Any?>).collect(ForwardingCollector(collector, 0))
    }

    /**
     * This method and the ones below delegate to the reader held in target.
     */
    override fun getHeight(): Int = (target as AndroidImageReader).getHeight()

    override fun getWidth(): Int = (target as AndroidImageReader).getWidth()

    override fun getMaxImages(): Int = (target as AndroidImageReader).getMaxImages()

    override fun getImageFormat(): Int = (target as AndroidImageReader).getImageFormat()

    override fun getSurface(): Surface = (target as AndroidImageReader).getSurface()

    override fun clearOnImageAvailableListener() = (target as AndroidImageReader).clearOnImageAvailableListener()

    /**
     * Acquired images are re-wrapped by wrapImage, and a null image passes through as null.
     */
    override fun acquireLatestImage(): CameraImage? = wrapImage((target as AndroidImageReader).acquireLatestImage())

    override fun acquireNextImage(): CameraImage? = wrapImage((target as AndroidImageReader).acquireNextImage())

    override fun close() = (target as AndroidImageReader).close()

    /**
     * The listener is wrapped in a ListenerAdapter that also receives this adapter.
     */
    override fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor) =
        (target as AndroidImageReader).setOnImageAvailableListener(ListenerAdapter(0, this, listener), executor)

    companion object
    {
        // Re-wraps an image with an empty tag bundle, keeping its size and timestamp
        @JvmStatic
        fun wrapImage(image: CameraImage?): SettableImage? =
            if (image == null)
                null
            else
                SettableImage(
                    image, Size(image.width, image.height),
                    CaptureResultImageInfo(
                        TaggedCaptureResult(
                            null,
                            TagBundle.EMPTY,
                            image.imageInfo.timestamp
                        )
                    )
                )

        // For example, buildKey("A", "B") returns "A|T|B|*".
        @JvmStatic
        fun buildKey(contractName: String, implName: String): String = "$contractName|T|$implName|*"

        // target must be a list of Quirk. For example, two quirks of classes QuirkA and QuirkB
        // give "QuirkA | QuirkB", and an empty list gives an empty string.
        @JvmStatic
        fun joinUseCaseNames(adapter: MultiAdapter): String {
            val names = (adapter.target as ArrayList<*>).map {
                (it as Quirk).javaClass.simpleName
            }
            return names.joinToString(separator = " | ")
        }
    }
}
