/*
 * Checks MultiAdapter, which is built from a target object and usually an int kind, by calling
 * role methods on it and asserting what reaches the real or fake target. Most tests use kind 0
 * through ma. Callback results, listener calls and channel replies go into the shared got list in
 * call order, so each expected list also fixes the order of calls. Log output is read back through
 * ShadowLog, and main-looper work is drained with idle before asserting. Constructors given only
 * an int or a context are checked for the target they pick or the side effects they cause.
 */
package app.bridge

import android.os.*
import android.view.View
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk as Extra
import camera.*
import channel.MethodCall
import concurrent.Completer
import core.*
import engine.*
import io.flutter.embedding.engine.renderer.*
import io.flutter.plugin.editing.*
import kotlinx.coroutines.flow.*
import menu.*
import methodchannel.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.io.*

@RunWith(RobolectricTestRunner::class)
class MultiAdapterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    // Shared record of callback results. JUnit creates a new test-class instance for each test
    // method, so every test starts with this list empty.
    private val got = ArrayList<Any?>()
    // Folds each MethodResult outcome into got. It records the success value, only the error
    // details (the code and message are dropped), or the marker "ni" for not implemented.
    private val res = object : MethodResult {
        override fun success(result: Any?) { got.add(result) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { got.add(errorDetails) }
        override fun notImplemented() { got.add("ni") }
    }
    // Runs the messages already queued on the main looper. Tests need this wherever a handler post
    // must be delivered before asserting.
    private fun idle() = Shadows.shadowOf(Looper.getMainLooper()).idle()
    // Prefixes each message with its numeric priority, following android.util.Log's constants:
    // "3..." is a debug entry, "4..." info and "6..." error.
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { "${it.type}${it.msg}" }
    // Builds one CameraIdentifier per id string, each with a one-element list and a null second
    // argument, the shape the presence provider reports.
    private fun ids(vararg s: String) = s.map { CameraIdentifier(arrayListOf(it), null) }
    // Adapter over t with kind 0, the form most tests use.
    private fun ma(t: Any?) = MultiAdapter(t, 0)
    // QB extends QA, so instance queries for QA match both objects in the quirks test.
    open class QA : Quirk
    class QB : QA()

    @Test
    fun methodChannels() {
        val rc = RestorationChannel(true)
        val b = byteArrayOf(1)
        for (m in listOf("put", "get", "x")) MultiAdapter(rc, 13).onMethodCall(MethodCall(m, b), res)
        /**
         * The unanswered get is kept as pendingResult, the very same instance as res.
         */
        assertTrue(rc.pendingResult === res)
        rc.engineHasProvidedData = true
        MultiAdapter(rc, 13).onMethodCall(MethodCall("get", null), res)
        val ch = systemchannels.SpellCheckChannel()
        val busy = object : SpellCheckPlugin() { override fun initiateSpellCheck(locale: String, text: String, result: MethodResult) = error("busy") }
        for (h in listOf(null, SpellCheckPlugin(), busy)) ma(ch.apply { spellCheckHandler = h }).onMethodCall(MethodCall("SpellCheck.initiateSpellCheck", arrayListOf("en-US", "helo")), res)
        assertEquals(listOf(null, "ni", mapOf("enabled" to true, "data" to b), listOf<Any>(), "busy"), got)
    }

    // Fake that acts as both camera factory and repository. Factory updates are recorded as "f..."
    // (or throw IOException when fail is set), repository updates are recorded as "r...", and the
    // available ids are always 0 and 1.
    private inner class Cams(val fail: Boolean) : CameraFactory, CameraRepository {
        override fun updateAvailableCameras(ids: List<String>) { if (fail) throw IOException(); got.add("f$ids") }
        override fun getAvailableCameraIds() = setOf("0", "1")
        override fun updateCameraIds(ids: List<String>) { got.add("r$ids") }
    }

    @Test
    fun cameraPresence() {
        val p = CameraPresenceProvider(Cams(false), Cams(false)) { got.add("t") }
        p.dependentListeners.add { got.add("l$it") }
        ma(p).run { repeat(2) { onNewData(ids("0", "1")) } }
        // The two identical updates leave currentCameras equal to the reported ids.
        assertEquals(ids("0", "1"), p.currentCameras)
        p.currentCameras = ids("0")
        p.dependentListeners.add { throw IOException() }
        ma(p).onNewData(null)
        val q = CameraPresenceProvider(Cams(true), null) { got.add("t") }
        ma(q).run { onNewData(ids("0")); onError(IOException()); q.isActive.set(false); onError(IOException()) }
        assertEquals("f[0, 1], r[0, 1], l[0, 1], f[0, 1], f[], r[0, 1], l[0, 1], l[0], r[0], t, t", got.joinToString())
    }

    @Test
    fun childBounds() {
        val v = View(ctx)
        val frame = android.widget.FrameLayout(ctx).apply { setPadding(16, 0, 16, 0); addView(v); layout(0, 0, 1080, 9) }
        // The params are set after addView and before v.layout, so the margins and insets are in
        // place when the bounds are read.
        v.layoutParams = recycler.ListLayoutParams(9, 9).apply { leftMargin = 3; rightMargin = 8; decorInsets.set(2, 0, 4, 0) }
        v.layout(10, 0, 100, 9)
        val p = ma(recycler.ListLayoutManager(frame))
        assertEquals(listOf(112, 5, 1064, 16, v, null), p.run { listOf(getChildEnd(v), getChildStart(v), getParentEnd(), getParentStart(), getChildAt(0), getChildAt(9)) })
    }

    @Test
    fun messengerAndChannels() {
        val m = DartMessenger()
        val cb = messaging.ReplyCallback { got.add(it?.let { b -> String(b.array()) }) }
        val buf = { s: String -> java.nio.ByteBuffer.wrap(s.toByteArray()) }
        ma(m).setMessageHandler("c") { msg, reply -> reply.reply(msg) }
        ma(m).send("c", buf("hi"), cb)
        ma(m).setMessageHandler("c", null)
        ma(m).send("c", buf("hi"), cb)
        // Constructing this adapter is all that is needed: afterwards a pushRoute message on
        // "flutter/navigation" is answered with bytes reading "[null]".
        MultiAdapter(DartExecutor(m))
        m.send("flutter/navigation", buf("{\"method\":\"pushRoute\",\"args\":\"/a\"}"), cb)
        assertEquals(listOf("hi", null, "[null]"), got)
    }

    @Test
    fun profileInstallAndAppIdStore() {
        val rec = androidx.profileinstaller.ProfileInstallReceiver()
        // BroadcastReceiver's result setters need a pending result, so one is attached before the
        // adapter reports results.
        rec.setPendingResult(android.content.BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        for (code in listOf(1, 7, 9)) ma(rec).onProfileInstallResult(code, IOException())
        ma(rec).onCompressedProfile()
        assertEquals(listOf("3RESULT_INSTALL_SUCCESS", "6RESULT_IO_EXCEPTION", "3", "3DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs("ProfileInstaller"))
        assertEquals(9, rec.resultCode)
        val sp = ctx.getSharedPreferences("com.google.android.gms.appid", 0)
        // The first construction over the context leaves the preferences alone, and a key written
        // afterwards survives a second construction.
        MultiAdapter(ctx)
        sp.edit().putInt("k", 1).commit()
        MultiAdapter(ctx)
        assertEquals(1, sp.all.size)
        // Once the no-backup file is deleted, the next construction logs "App restored, clearing
        // state" at info level and empties the app id preferences.
        File(ctx.noBackupFilesDir, "com.google.android.gms.appid-no-backup").delete()
        MultiAdapter(ctx)
        assertEquals(listOf("4App restored, clearing state", 0), logs("FirebaseMessaging") + sp.all.size)
    }

    @Test
    fun quirks() {
        val src = arrayListOf<Any?>(QA(), QB())
        val a = MultiAdapter(src)
        src.clear()
        assertTrue(a.containsInstanceOf(QA::class.java) && !a.containsInstanceOf(String::class.java))
        assertEquals(listOf(QA::class.java, 2), listOf(a.findInstanceOf(QA::class.java)?.javaClass, a.filterInstancesOf(QA::class.java).size))
        assertNull(MultiAdapter(28).target)
        quirks.DeviceQuirks.quirks[Extra::class.java] = Extra()
        assertTrue(MultiAdapter(28).target is Extra)
    }

    @Test
    fun drmSessionKeyChannelAndIntKinds() {
        val ex = drm.DrmSessionException(IOException())
        ma(ex).run { assertEquals(listOf(ex, java.util.UUID(0, 0), 1, null, false), listOf(getConfig(), getUuid(), getTrackType(), getEmptyDetails(), supportsSpellCheck("video/avc"))) }
        val keys = MultiAdapter(DartExecutor(DartMessenger()) as messaging.MessageSender)
        assertTrue(keys.kind == 11 && keys.target is channels.PlatformChannel)
        assertTrue(MultiAdapter(10).target is android.util.SparseArray<*> && MultiAdapter(5).target == null)
        assertEquals(3, (MultiAdapter(19).target as store.BoundedStore).capacity)
        assertEquals("A|T|B|*", MultiAdapter.buildKey("A", "B"))
    }

    @Test
    fun mediaRoles() {
        val e = IOException()
        ma(audio.AudioRenderer(drm.DrmEventDispatcher(Handler(Looper.getMainLooper())) { got.add(it) })).reportAudioSinkError(e)
        ma(audio.AudioRenderer(drm.DrmEventDispatcher(null, null))).reportAudioSinkError(e)
        idle()
        assertEquals(List(2) { "6Audio sink error" }, logs("MediaCodecAudioRenderer"))
        ma(player.PlayerImpl({ _, on -> got.add(on) }, object : playback.SessionContract {})).run { setPlayWhenReady(true); setPlayWhenReady(false) }
        assertEquals(listOf(e, true, false), got)
    }

    @Test
    fun submenuHoverAndRenderer() {
        val h = Handler(Looper.getMainLooper())
        val m1 = MenuModel()
        val a = ma(CascadingPopup(h).apply { showingMenus.addAll(listOf(MenuInfo(m1), MenuInfo(MenuModel()))) })
        a.onItemHoverEnter(m1, MenuItemModel())
        assertTrue(h.hasMessages(0, m1))
        a.onItemHoverExit(m1, org.robolectric.fakes.RoboMenuItem())
        a.run { onItemHoverEnter(m1, MenuItemModel()); onItemHoverEnter(MenuModel(), MenuItemModel()) }
        assertFalse(h.hasMessages(0, m1))
        val st = embedding.RendererHostState(View(ctx), object : FlutterUiDisplayListener {})
        ma(st).run { attachToRenderer(FlutterRenderer()); detachFromRenderer(); resume() }
        assertTrue(st.renderer == null && st.view.alpha == 0f)
    }

    @Test
    fun tasksFuturesAndFlow() {
        val c = MultiAdapter(firebase.TaskListSource(), 1, 2)
        assertEquals(listOf("a"), c.then(listOf("a")).result)
        val f = List(2) { java.util.concurrent.CompletableFuture<Any?>() }
        ma(Completer(f[0])).onSuccess(5)
        ma(Completer(f[1])).onFailure(IOException())
        assertTrue(f[0].get() == 5 && f[1].isCompletedExceptionally)
        assertEquals(listOf(1, 2), kotlinx.coroutines.runBlocking { ma(flowOf(1, 2)).toList() })
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // enforceInterface consumes the token first, so the two readInt calls see the
                // payload that follows it.
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService")
                return got.addAll(listOf(code, flags, data.readInt(), data.readInt()))
            }
        }
        val tcs = com.google.android.gms.tasks.TaskCompletionSource<Void>()
        ma(com.google.android.gms.common.internal.u_2(7)).accept(telemetry.TelemetryClient(telemetry.TelemetryService(binder)), tcs)
        assertEquals(listOf(1, IBinder.FLAG_ONEWAY, 1, 7), got)
        assertTrue(tcs.task.isSuccessful)
    }

    @Test
    fun imageReader() {
        val a = ma(AndroidImageReader(android.media.ImageReader.newInstance(640, 480, 1, 1)))
        assertNull(a.acquireLatestImage())
        val frame = { a.getSurface().run { unlockCanvasAndPost(lockCanvas(null)) }; idle() }
        frame()
        assertEquals(listOf<Any>(640, 480, 1L), (a.acquireLatestImage() as SettableImage).run { listOf(width, height, imageInfo.timestamp) })
        a.setOnImageAvailableListener({ got.add(it) }, Runnable::run)
        frame(); a.clearOnImageAvailableListener(); frame()
        assertEquals(listOf(a), got)
        a.acquireNextImage()
    }
}
