/*
 * Calls TaskRunnable with selector numbers and checks that each one delivers its argument to the
 * right role of its target. The engine's listener set and analytics collector append the event
 * data to got, together with the engine's video dimensions or format at the moment each event
 * fires. So the assertions also fix whether state changes before or after listeners run. Camera
 * selectors use Robolectric's CameraManager and capture-result shadows, and selectors that
 * complete a future are driven through FutureAdapter. A few constructor forms take no selector and
 * are checked beside the numbered ones.
 */
package app.tasks

import activity.ActivityCallback
import adapters.FutureAdapter
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.*
import android.media.ImageWriter
import android.os.SystemClock
import android.view.Surface
import camera.*
import camera2.*
import cameracore.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.*
import compat.*
import components.ComponentHolder
import consumers.ValueConsumer
import display.*
import extractor.SeekTable
import fonts.FontCallback
import imaging.WriterState
import intents.*
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import playback.*
import presence.CameraPresenceSource
import renderer.*
import source.*
import streams.EventSink
import video.SizeRelay
import java.io.IOException
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val got = ArrayList<Any?>()
    // Source of the reading period id; the selector 14 test sets it and expects it inside the
    // event time.
    private val queue = PeriodQueue()
    // Declared with an explicit type because the listener lambdas read engine itself. They run
    // only later, when an event fires.
    private val engine: PlayerEngine = PlayerEngine(
        ListenerSet(listOf { c, e -> got.addAll(listOf(c, e, engine.videoDimensions)) }),
        AnalyticsCollector(queue, listOf { t, c, e -> got.addAll(listOf(t, c, e, engine.videoFormat)) }),
    )
    // Dispatcher over the engine's listener, the target of selectors 11 to 14.
    private val dispatcher = EventDispatcher(EngineListener(engine))
    private val cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!

    private fun run(sel: Int, t: Any?, a: Any?) = TaskRunnable(sel, t, a).run()

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    private fun empty() = ShadowTotalCaptureResult.newTotalCaptureResult()

    // Builds a CaptureRequest through its private constructor, sets its user tag to id, and
    // attaches it to an empty result so listeners can match the tag.
    private fun tagged(id: Long): TotalCaptureResult {
        val req = CaptureRequest::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        field(CaptureRequest::class.java, "mUserTag").set(req, id)
        return empty().also { field(CaptureResult::class.java, "mRequest").set(it, req) }
    }

    // Selector 1 gives the typeface to the font callback. Selector 2 handles the messaging intent,
    // counts down the latch and leaves the intent in the background service's handled list.
    // Selector 4 hands the value to the consumer even when it is null, 5 stores the seek table on
    // the period, and 6 passes the intent to the handler.
    @Test fun sel1to6DeliverToTheirTarget() {
        run(1, FontCallback { got += it }, Typeface.DEFAULT)
        val latch = CountDownLatch(1)
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        run(2, intent, latch)
        assertEquals(0L, latch.count)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.Z.handled.last())
        run(4, ValueConsumer { got += it }, "v")
        run(4, ValueConsumer { got += it }, null)
        val period = ProgressivePeriod()
        val table = SeekTable()
        run(5, period, table)
        assertSame(table, period.seekTable)
        run(6, IntentHandler { got += it }, intent)
        assertEquals(listOf(Typeface.DEFAULT, "v", null, intent), got)
    }

    // Selector 3 does not call the callback directly. It queues one Runnable on the holder's
    // executor, and running that Runnable passes the holder to the callback.
    @Test fun sel3PostsCallbackOnHolderExecutor() {
        val queued = ArrayList<Runnable>()
        val holder = ComponentHolder { queued += it }
        run(3, holder, ActivityCallback { got += it })
        assertTrue(got.isEmpty())
        queued.single().run()
        assertEquals(listOf(holder), got)
    }

    // Selector 7 puts the callable's value into the source, or else its thrown exception, the same
    // instance, as the failure.
    @Test fun sel7RunsCallableIntoSource() {
        val ok = TaskCompletionSource<Any?>()
        run(7, ResultCallable { 42 }, ok)
        assertEquals(42, ok.task.result)
        val e = IOException("x")
        val bad = TaskCompletionSource<Any?>()
        run(7, ResultCallable { throw e }, bad)
        assertSame(e, bad.task.exception)
    }

    @Test fun sel9And10ForwardToSinks() {
        val snap = U_2()
        // Selector 9 passes the snapshot through the nested wrappers to the sink. Selector 10
        // passes the dimensions to the display's size listener.
        run(9, Q_2(P_2(EventSink { got += it })), snap)
        run(10, SizeRelay(VideoDisplay(SizeListener { got += it })), VideoDimensions(1920, 1080))
        assertEquals(listOf(snap, VideoDimensions(1920, 1080)), got)
    }

    @Test fun sel11to14ReportVideoEvents() {
        // The expected event time is read before dispatch and must equal the one the collector
        // makes, so the test relies on the clock not moving in between.
        val now = EventTime(SystemClock.elapsedRealtime(), null)
        val info = VideoEventInfo()
        // Selector 11 reports code 1016 with the info. The format slot is null because no format
        // has been set yet.
        run(11, dispatcher, info)
        assertEquals(listOf(now, 1016, info, null), got)
        got.clear()
        // Selector 12 stores the dimensions on the engine before notifying, since the listener
        // already sees dims; the event code is 25.
        run(12, dispatcher, VideoDimensions(640, 480))
        val dims = VideoDimensions(640, 480)
        assertEquals(dims, engine.videoDimensions)
        assertEquals(listOf(25, VideoDimensionsEvent(dims), dims), got)
        got.clear()
        val fmt = TrackFormat()
        // The selector-free form with a format and an EventSource stores the format first, so the
        // collector sees fmt. It reports code 1017 with an IndexedEvent of 23.
        TaskRunnable(dispatcher, fmt, EventSource()).run()
        assertSame(fmt, engine.videoFormat)
        assertEquals(listOf(now, 1017, analytics.IndexedEvent(23), fmt), got)
        got.clear()
        // With a reading period set, selector 14's event time carries that key. The report, code
        // 1020, pairs the event time, the stats and 22. The listener still sees fmt, yet the
        // format is null after the call, so it is cleared after notifying.
        queue.readingPeriodId = MediaPeriodKey("p1")
        val stats = DecoderStats()
        run(14, dispatcher, stats)
        val et = EventTime(now.realtimeMs, MediaPeriodKey("p1"))
        assertEquals(listOf(et, 1020, events.PairedEvent(et, stats, 22), fmt), got)
        assertNull(engine.videoFormat)
    }

    @Test fun sel23And24WaitForSessionUpdate() {
        val results = CaptureResultDispatcher()
        val control = CameraControl(results)
        // Selector 23 registers one capture-result listener and completes the completer when a
        // matching result arrives. The synced session config here returns 1.
        val f = FutureAdapter.getFuture { c -> run(23, control, c); "t" }
        assertEquals(1L, control.updateSessionConfigSync())
        assertEquals(1, results.listeners.size)
        // A result with no request leaves the future pending. A result tagged 0 completes it with
        // null and removes the listener.
        run(24, results, empty())
        assertFalse(f.isDone)
        run(24, results, tagged(0L))
        assertNull(f.get())
        assertTrue(results.listeners.isEmpty())
    }

    @Test fun sel24DropsListenersThatAreDone() {
        // Selector 24 calls each listener once and drops those that return true, so a is removed
        // and b stays.
        val a = CaptureResultListener { got += "a"; true }
        val b = CaptureResultListener { got += "b"; false }
        val results = CaptureResultDispatcher().apply { listeners += a; listeners += b }
        run(24, results, empty())
        assertEquals(setOf("a", "b"), got.toSet())
        assertEquals(2, got.size)
        assertEquals(setOf(b), results.listeners)
    }

    @Test fun sel25MarksUseCaseInactive() {
        // Selector-free form with a controller and a use-case id. u1's attachment, built with
        // false first, is removed. u2's, built with true first, stays but becomes inactive, and
        // the unknown zz changes nothing. Every call still logs "Use case <id> INACTIVE" after the
        // controller's string in braces, and the session ids lose u1 and then u2.
        val c = CameraController(cm, "0")
        val map = c.attachState.attachments
        map["u1"] = UseCaseAttachment(false, true)
        map["u2"] = UseCaseAttachment(true, true)
        TaskRunnable(c, "u1").run()
        assertEquals(setOf("u2"), map.keys)
        assertEquals(setOf("u2"), c.sessionUseCaseIds)
        TaskRunnable(c, "u2").run()
        TaskRunnable(c, "zz").run()
        assertEquals(setOf("u2"), map.keys)
        assertFalse(map["u2"]!!.active)
        assertTrue(c.sessionUseCaseIds.isEmpty())
        val logs = ShadowLog.getLogsForTag("Camera2CameraImpl").map { it.msg }
        assertEquals(listOf("u1", "u2", "zz").map { "{$c} Use case $it INACTIVE" }, logs)
    }

    @Test fun sel26And27ReportAndRelease() {
        val setup = CaptureSessionSetup()
        // Selector 26 reports the setup as needing a surface reset. Selector 27 releases the
        // Surface, leaving it invalid.
        run(26, SessionErrorHandler { s, k -> got.addAll(listOf(s, k)) }, setup)
        assertEquals(listOf(setup, SessionErrorKind.SESSION_ERROR_SURFACE_NEEDS_RESET), got)
        val st = SurfaceTexture(0)
        val sf = Surface(st)
        run(27, sf, st)
        assertFalse(sf.isValid)
    }

    @Test fun sel28RefreshesCameraList() {
        // With two shadow cameras, 0 and 1, the future holds one CameraIdGroup per id. The same
        // list is stored on the source, and one refresh line is logged.
        for (id in listOf("0", "1")) Shadow.extract<ShadowCameraManager>(cm).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        val src = CameraPresenceSource(CameraManagerWrapper(cm))
        val f = FutureAdapter.getFuture { c -> run(28, src, c); "t" }
        assertEquals(listOf(CameraIdGroup(listOf("0"), null), CameraIdGroup(listOf("1"), null)), f.get())
        assertSame(f.get(), src.cameras)
        assertTrue(ShadowLog.getLogsForTag("Camera2PresenceSrc").single().msg.startsWith("[FetchData] Refreshed camera list: "))
        // A failing id lookup surfaces as a CameraListFailure that wraps the original exception.
        // It fails the future and is also kept as the source's error.
        val e = CameraAccessFailure("x")
        val bad = CameraPresenceSource(object : CameraManagerWrapper(cm) {
            override fun getCameraIdList(): Array<String> = throw e
        })
        val cause = assertThrows(ExecutionException::class.java) {
            FutureAdapter.getFuture { c -> run(28, bad, c); "t" }.get()
        }.cause as CameraListFailure
        assertSame(e, cause.cause)
        assertSame(cause, bad.error)
    }

    @Test fun elseReleasesNodeAndWriter() {
        // Selectors outside the listed ones, here 29 and 30, release the node and mark the writer
        // state inactive. A real writer ends up with its private valid flag cleared.
        val node = ProcessingNode()
        val state = WriterState(null)
        run(29, node, state)
        assertTrue(node.released)
        assertFalse(state.active.get())
        val writer = ImageWriter.newInstance(Surface(SurfaceTexture(0)), 1)
        run(30, ProcessingNode(), WriterState(writer))
        assertFalse(field(ImageWriter::class.java, "mIsWriterValid").getBoolean(writer))
    }
}
