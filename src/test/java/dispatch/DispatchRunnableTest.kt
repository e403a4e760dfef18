package dispatch

import activity.DeferredRunner
import activity.HostActivity
import android.content.Intent
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import androidx.lifecycle.I_2
import androidx.lifecycle.n_2
import async.WorkQueue
import availability.AvailabilityRelay
import camera.CameraHandle
import camera.CameraState
import camera.CaptureQueue
import camera.CaptureSession
import camera2.CameraController
import capture.CompletionHolder
import com.google.android.gms.tasks.TaskCompletionSource
import completion.ResultSink
import concurrent.Completer
import connectivity.OnlineState
import control.TaskHost
import counting.CountDownGate
import display.FrameScheduler
import display.PendingCounter
import display.VsyncPoster
import emoji.FontLoader
import emojicompat.EmojiLoadCallback
import executors.SerialExecutor
import fonts.FontInfo
import idle.IdleTask
import io.flutter.plugin.platform.q_2
import io.flutter.plugins.firebase.auth.c_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import registry.ListenerKey
import registry.ListenerRegistry
import registry.NotifyRequest
import runner.EmojiCallback
import scheduling.ScheduledAction
import services.IntentTimeout
import services.MetadataRepo
import status.CallState
import timing.DelayedTask
import tracking.OnlineStateTracker
import tracking.PreferencesQueue
import transport.ReopenRequest
import transport.RetryScheduler
import transport.StreamCloser
import transport.StreamHandle
import work.WorkRunner
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val future = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)

    private fun run(target: Any?, kind: Int) = DispatchRunnable(target, kind).run()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun onlineStateTimeout() {
        val tracker = OnlineStateTracker().apply { onlineStateTimer = DelayedTask(WorkQueue()) {} }
        run(tracker, 0)
        assertNull(tracker.onlineStateTimer)
        assertEquals(OnlineState.OFFLINE, tracker.state)
        assertEquals(1, ShadowLog.getLogs().count { it.type == Log.WARN && "Backend didn't respond within 10 seconds" in it.msg })
        tracker.onlineStateTimer = DelayedTask(WorkQueue()) {}
        assertThrows(AssertionError::class.java) { run(tracker, 0) }
        assertNull(tracker.onlineStateTimer)
    }

    @Test
    fun forwardsToTarget() {
        val log = mutableListOf<String>()
        val pending = mutableListOf(Runnable { log += "r1" }, Runnable { log += "r2" })
        run(TaskHost(pending), 1)
        run(ResultSink { log += "sink $it" }, 7)
        run(IdleTask(), 8)
        run(ScheduledAction { log += "action" }, 9)
        run(HostActivity { log += "deferred" }, 12)
        run(FrameScheduler { log += "frame" }, 15)
        run(StreamCloser { log += "closed" }, 20)
        run(AvailabilityRelay(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAccessPrioritiesChanged() {
                log += "priorities"
            }
        }), 26)
        assertEquals(listOf("r1", "r2", "sink null", "action", "deferred", "frame", "closed", "priorities"), log)
        assertTrue(pending.isEmpty())
        assertThrows(ClassCastException::class.java) { run("x", 8) }
        val counters = listOf(PendingCounter(2), PendingCounter(0)).onEach { run(it, 16) }
        assertEquals(listOf(1, -1), counters.map { it.pendingCount })
        val platformViews = q_2().also { run(it, 18) }
        assertEquals(listOf(false), platformViews.frames)
    }

    @Test
    fun panicRethrows() {
        val io = IOException("x")
        val e = assertThrows(RuntimeException::class.java) { run(io, 2) }
        assertEquals("Internal error in Cloud Firestore (25.1.4).", e.message)
        assertSame(io, e.cause)
        val oom = OutOfMemoryError("o")
        val error = assertThrows(OutOfMemoryError::class.java) { run(oom, 2) }
        assertTrue(error.message!!.startsWith("Firestore (25.1.4) ran out of memory. "))
        assertSame(oom, error.cause)
    }

    @Test
    fun delayedTaskRunsOnQueueThread() {
        val queue = WorkQueue()
        var n = 0
        val task = DelayedTask(queue) { n++ }.apply { scheduledFuture = future }
        assertThrows(AssertionError::class.java) { run(task, 3) }
        assertEquals(0, n)
        queue.enqueue(DispatchRunnable(task, 3))
        val last = queue.enqueue(DispatchRunnable(task, 3))
        while (!last.isComplete) Thread.sleep(5)
        assertTrue(last.isSuccessful)
        assertEquals(1, n)
        assertNull(task.scheduledFuture)
    }

    @Test
    fun notifiesRegisteredListeners() {
        val ran = mutableListOf<String>()
        val registry = ListenerRegistry()
        val k1 = ListenerKey()
        val k2 = ListenerKey()
        registry.listeners[k1] = Runnable { ran += "r1" }
        registry.listeners[k2] = Runnable { ran += "r2" }
        val request = NotifyRequest(registry, hashSetOf(k2, ListenerKey()))
        run(request, 4)
        assertTrue(request.prepared)
        assertEquals(listOf("r2"), ran)
        run(NotifyRequest(registry, null), 4)
        assertEquals(listOf("r1", "r2"), ran.drop(1).sorted())
    }

    @Test
    fun countsDownGate() {
        var released = 0
        val gate = CountDownGate(2) { released++ }
        run(gate, 5)
        assertEquals(0, released)
        run(gate, 5)
        assertEquals(1, released)
        run(gate, 5)
        assertEquals(1, released)
        assertTrue(gate.failure is IllegalStateException)
        val cancelled = CountDownGate(2) {}.apply { this.cancelled = true }
        run(cancelled, 5)
        assertEquals(2, cancelled.remaining)
    }

    @Test
    fun quitsHandlerThread() {
        val thread = HandlerThread("t").apply { start() }
        thread.looper
        run(thread, 6)
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun lifecyclePauseThenStop() {
        val owner = I_2().also { run(it, 10) }
        assertEquals(listOf(n_2.ON_PAUSE, n_2.ON_STOP), owner.f.events)
        assertTrue(owner.c && owner.d)
        val resumed = I_2().apply { b = 1 }
        run(resumed, 10)
        assertEquals(emptyList<n_2>(), resumed.f.events)
        resumed.c = true
        run(resumed, 10)
        assertEquals(listOf(n_2.ON_STOP), resumed.f.events)
    }

    @Test
    fun runsDeferredOnce() {
        var n = 0
        val runner = DeferredRunner().apply { pending = Runnable { n++ } }
        run(runner, 11)
        assertEquals(1, n)
        assertNull(runner.pending)
        val failing = Runnable { throw IllegalStateException() }
        runner.pending = failing
        assertThrows(IllegalStateException::class.java) { run(runner, 11) }
        assertSame(failing, runner.pending)
    }

    @Test
    fun writesQueueToPreferences() {
        val prefs = ctx.getSharedPreferences("p", 0)
        run(PreferencesQueue(prefs, "q", ",").apply { queue.addAll(listOf("a", "b")) }, 13)
        assertEquals("a,b,", prefs.getString("q", null))
    }

    @Test
    fun finishesTimedOutIntent() {
        val source = TaskCompletionSource<Void>()
        run(IntentTimeout(Intent("x.ACTION"), source), 14)
        assertTrue(source.task.isSuccessful)
        assertNull(source.task.result)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Service took too long to process intent: x.ACTION finishing." })
    }

    @Test
    fun repostsVsyncCallback() {
        val poster = VsyncPoster(Choreographer.getInstance())
        run(poster, 17)
        idle()
        val first = poster.vsyncs
        idle()
        assertTrue(first >= 1 && poster.vsyncs > first)
    }

    @Test
    fun retryTimerRestartsOpenCall() {
        val call = StreamHandle(WorkRunner {}, CallState())
        val retry = RetryScheduler(call).apply { scheduledTask = future }
        run(retry, 19)
        assertEquals(1, call.attempts)
        assertNull(retry.scheduledTask)
        call.state.closed = true
        retry.scheduledTask = future
        run(retry, 19)
        assertEquals(1, call.attempts)
        assertNull(retry.scheduledTask)
    }

    @Test
    fun handsStreamWorkToOwner() {
        val ran = mutableListOf<Runnable>()
        val exec = Executor { ran += it; it.run() }
        val owner = WorkRunner(SerialExecutor(exec))
        run(StreamHandle(owner, CallState()), 21)
        assertEquals(2, ran.size)
        assertEquals(owner to 29, c_2.runs.last())
        ran.clear()
        run(owner, 28)
        assertEquals(1, ran.size)
        assertEquals(listOf(owner to 29, owner to 29), c_2.runs.takeLast(2))
        assertThrows(ClassCastException::class.java) { run(WorkRunner(exec), 28) }
    }

    @Test
    fun closesCameraDevice() {
        val manager = ctx.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        var device: CameraDevice? = null
        var closed = false
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { device = camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
            override fun onClosed(camera: CameraDevice) { closed = true }
        }, Handler(Looper.getMainLooper()))
        idle()
        run(device, 22)
        idle()
        assertTrue(closed)
    }

    @Test
    fun scheduledReopen() {
        fun reopen(activeResume: Boolean, state: CameraState, cancelled: Boolean = false) = CameraController().also {
            it.state = state
            run(ReopenRequest(CameraHandle(it, activeResume)).apply { this.cancelled = cancelled }, 23)
        }.opens
        assertEquals(listOf("open(true)"), reopen(false, CameraState.REOPENING))
        assertEquals(listOf("reopen(true)"), reopen(true, CameraState.REOPENING_QUIRK))
        assertEquals(emptyList<String>(), reopen(false, CameraState.REOPENING, true))
        assertThrows(IllegalStateException::class.java) { reopen(false, CameraState.OPENING) }
    }

    @Test
    fun flushesPendingCaptures() {
        val batches = mutableListOf<List<Any>>()
        val queue = CaptureQueue { batches += it }
        run(queue, 24)
        queue.pending.addAll(listOf("m1", "m2"))
        run(queue, 24)
        assertEquals(listOf(listOf("m1", "m2")), batches)
        assertTrue(queue.pending.isEmpty())
    }

    @Test
    fun notifiesEachSessionClosed() {
        val got = mutableListOf<Pair<Int, CaptureSession>>()
        val s1 = CaptureSession { got += 1 to it }
        val s2 = CaptureSession { got += 2 to it }
        run(linkedSetOf(s1, s2), 25)
        assertEquals(listOf(1 to s1, 2 to s2), got)
    }

    @Test
    fun loadsEmojiFont() {
        // An OpenType file whose only table is "meta", with one "Emji" entry holding "EMOJI".
        val font = ByteBuffer.allocate(61).putInt(0x10000).putShort(1).putShort(16).putInt(0)
            .put("meta".toByteArray()).putInt(0).putInt(28).putInt(33)
            .putInt(1).putInt(0).putInt(0).putInt(1).put("Emji".toByteArray()).putInt(28).putInt(5).put("EMOJI".toByteArray())
        val uri = Uri.fromFile(File(ctx.cacheDir, "emoji.ttf").apply { writeBytes(font.array()) })
        val got = mutableListOf<Any>()
        val cb = object : EmojiCallback {
            override fun loaded(repo: MetadataRepo) { got += repo }
            override fun fail(throwable: Throwable) { got += throwable }
        }
        val exec = Executors.newSingleThreadExecutor()
        val failing = FontLoader(ctx) { FontInfo(uri, 1) }.apply { callback = EmojiLoadCallback(cb, exec) }
        run(failing, 27)
        assertEquals("fetchFonts result is not OK. (1)", (got.single() as RuntimeException).message)
        assertNull(failing.callback)
        assertTrue(exec.isShutdown)
        run(FontLoader(ctx) { fail("fetched") as Nothing }, 27)
        run(FontLoader(ctx) { FontInfo(uri, 0) }.apply { callback = EmojiLoadCallback(cb, Executors.newSingleThreadExecutor()) }, 27)
        assertEquals("EMOJI", Charsets.US_ASCII.decode((got.last() as MetadataRepo).metadata).toString())
    }

    @Test
    fun completesOnce() {
        val completer = Completer()
        val holder = CompletionHolder(completer)
        run(holder, 29)
        assertTrue(completer.future.isDone)
        assertNull(completer.future.get())
        assertNull(holder.completer)
        run(holder, 29)
    }
}
