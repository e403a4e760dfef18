/*
 * Tests DispatchRunnable, which pairs a target with an integer kind and, when run, does a
 * kind-specific action on that target. The run helper builds and runs one on the test thread, and
 * fails does the same but returns whatever was thrown. The idle helper advances the paused main
 * looper by 20 ms, so posted work and Choreographer frames get to run. Each test groups related
 * kinds, records side effects in the shared log and asserts on the log together with the targets'
 * state. LogEmojiCallback turns emoji load results into log entries for the font test.
 */
package dispatch

import activity.*
import android.content.Intent
import android.hardware.camera2.*
import android.net.Uri
import android.os.*
import android.view.Choreographer
import androidx.lifecycle.*
import async.WorkQueue
import availability.AvailabilityRelay
import camera.*
import camera2.CameraController
import capture.CompletionHolder
import com.google.android.gms.tasks.TaskCompletionSource
import completion.ResultSink
import concurrent.Completer
import connectivity.OnlineState
import control.TaskHost
import counting.CountDownGate
import display.*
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
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import registry.*
import runner.EmojiCallback
import scheduling.ScheduledAction
import services.*
import status.CallState
import timing.DelayedTask
import tracking.*
import transport.*
import work.WorkRunner
import java.io.*
import java.time.Duration
import java.util.concurrent.*

class LogEmojiCallback(private val log: MutableList<Any?>) : EmojiCallback {
    // Decodes the loaded metadata buffer as ASCII text into the log. The trailing .let {} drops
    // add's Boolean so the override returns Unit.
    override fun loaded(repo: MetadataRepo) = log.add(Charsets.US_ASCII.decode(repo.metadata).toString()).let {}

    override fun fail(throwable: Throwable) = log.add(throwable.message).let {}
}

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A future scheduled an hour ahead, so it stays pending for the whole test. It is lazy, so its
     * executor is only created by the tests that use it.
     */
    private val future by lazy { Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS) }
    private val log = mutableListOf<Any?>()

    private fun run(target: Any?, kind: Int) = DispatchRunnable(target, kind).run()

    /**
     * Returns what running threw, or null if the run succeeded.
     */
    private fun fails(target: Any?, kind: Int) = runCatching { run(target, kind) }.exceptionOrNull()

    /**
     * Advances the paused main looper by 20 ms, running every message and frame that falls due in
     * that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun forwardsToTarget() {
        val pending = mutableListOf(Runnable { log.add(1) })
        // Kind 1 runs TaskHost's pending runnable and empties the list, kind 7 passes null to the
        // sink, and kind 8 on an IdleTask records nothing.
        run(TaskHost(pending), 1); run(ResultSink { log.add(it) }, 7); run(IdleTask(), 8)
        run(ScheduledAction { log.add(9) }, 9); run(HostActivity { log.add(12) }, 12)
        run(FrameScheduler { log.add(15) }, 15); run(StreamCloser { log.add(20) }, 20)
        run(AvailabilityRelay(object : CameraManager.AvailabilityCallback() {
            override fun onCameraAccessPrioritiesChanged() = log.add(26).let {}
        }), 26)
        val thread = HandlerThread("t").apply { start(); looper }
        // Kind 6 ends the HandlerThread. The join waits up to 5 s, and isAlive is then expected to
        // be false.
        run(thread, 6); thread.join(5000)
        // Kind 16 leaves pendingCount at -1 and kind 18 records a single false frame. Kind 8 on a
        // String fails with ClassCastException.
        val rest = listOf(PendingCounter().also { run(it, 16) }.pendingCount, q_2().also { run(it, 18) }.frames, thread.isAlive,
            fails("", 8) is ClassCastException)
        // The list must be log (7 entries), then pending (empty), then rest (4 values).
        assertEquals(listOf(1, null, 9, 12, 15, 20, 26, -1, listOf(false), false, true), log + pending + rest)
    }

    @Test
    fun timesOutTrackerAndRethrows() {
        val tracker = OnlineStateTracker().apply { onlineStateTimer = DelayedTask(WorkQueue()) {} }
        // Kind 0 clears the timer, sets the tracker OFFLINE and logs the ten-second timeout
        // warning exactly once.
        run(tracker, 0)
        assertTrue(tracker.onlineStateTimer == null && tracker.state == OnlineState.OFFLINE)
        assertEquals(1, ShadowLog.getLogs().count { "Backend didn't respond within 10 seconds" in it.msg })
        tracker.onlineStateTimer = DelayedTask(WorkQueue()) {}
        // A second run, with the tracker already OFFLINE, ends in AssertionError but still leaves
        // the timer null.
        assertTrue(fails(tracker, 0) is AssertionError && tracker.onlineStateTimer == null)
        val io = IOException()
        // Kind 2 wraps a throwable target in a new error whose message names the SDK and whose
        // cause is the target.
        assertEquals(listOf("Internal error in Cloud Firestore (25.1.4).", io), fails(io, 2)!!.run { listOf(message, cause) })
        val oom = OutOfMemoryError()
        // For an OutOfMemoryError, the wrapper is itself an OutOfMemoryError that says memory ran
        // out.
        assertTrue(fails(oom, 2).let { it is OutOfMemoryError && it.cause === oom && "ran out of memory" in it.message!! })
    }

    @Test
    fun firesDelayedTaskOnQueueThread() {
        val queue = WorkQueue()
        val task = DelayedTask(queue) { log.add(3) }.apply { scheduledFuture = future }
        // Run directly on the test thread, kind 3 fails an assertion; the enqueued runs below
        // complete.
        assertTrue(fails(task, 3) is AssertionError)
        queue.enqueue(DispatchRunnable(task, 3))
        val last = queue.enqueue(DispatchRunnable(task, 3))
        // Polls the last enqueued run until it completes.
        while (!last.isComplete) Thread.sleep(5)
        // Two enqueued runs log 3 only once and leave the scheduled future cleared, so firing
        // happens only once.
        assertEquals(listOf(3, null), log + task.scheduledFuture)
    }

    @Test
    fun notifiesListenersAndCountsDown() {
        val registry = ListenerRegistry()
        val k2 = ListenerKey()
        registry.listeners[ListenerKey()] = Runnable { log.add(1) }
        registry.listeners[k2] = Runnable { log.add(2) }
        // The request names k2 and a key that was never registered.
        val request = NotifyRequest(registry, hashSetOf(k2, ListenerKey()))
        run(request, 4); run(NotifyRequest(registry, null), 4)
        // The keyed request notifies only k2's listener. The request with null keys then notifies
        // both listeners. The keyed request ends up prepared.
        assertTrue(request.prepared && log[0] == 2 && log.drop(1).toSet() == setOf(1, 2))
        val gate = CountDownGate(2) { log.add(5) }
        repeat(3) { run(gate, 5) }
        gate.cancelled = true; run(gate, 5)
        // Three counts and one cancelled count log 5 exactly once. Afterwards remaining is -1 and
        // failure holds an IllegalStateException.
        assertTrue(log.drop(3) == listOf(5) && gate.failure is IllegalStateException && gate.remaining == -1)
    }

    @Test
    fun pausesLifecycleAndRunsDeferred() {
        // With a and b both 0, kind 10 sets c and d and emits ON_PAUSE then ON_STOP.
        val owner = I_2().also { run(it, 10) }
        val resumed = I_2().apply { b = 1 }
        run(resumed, 10)
        // With b at 1, kind 10 emits nothing, so 0 is logged.
        log.add(resumed.f.events.size)
        // With b still 1 but c already true, only ON_STOP is emitted.
        resumed.c = true; run(resumed, 10)
        assertTrue(owner.c && owner.d && log == listOf(0))
        assertEquals(listOf(n_2.ON_PAUSE, n_2.ON_STOP, n_2.ON_STOP), owner.f.events + resumed.f.events)
        val runner = DeferredRunner().apply { pending = Runnable { log.add(11) } }
        // Kind 11 runs the pending runnable and then clears it.
        run(runner, 11)
        assertTrue(log == listOf(0, 11) && runner.pending == null)
        val failing = Runnable { throw IllegalStateException() }.also { runner.pending = it }
        // If the runnable throws, the exception propagates and pending keeps the same runnable.
        assertTrue(fails(runner, 11) is IllegalStateException && runner.pending === failing)
    }

    @Test
    fun writesPreferencesAndFinishesIntent() {
        val prefs = ctx.getSharedPreferences("p", 0)
        // Kind 13 writes each queued item followed by the separator, so the stored value ends with
        // a trailing comma: "a,b,".
        run(PreferencesQueue(prefs, "q", ",").apply { queue.addAll(listOf("a", "b")) }, 13)
        assertEquals("a,b,", prefs.getString("q", null))
        val source = TaskCompletionSource<Void>()
        // Kind 14 completes the source with null and logs the intent's action as taking too long.
        run(IntentTimeout(Intent("x.ACTION"), source), 14)
        assertTrue(source.task.isSuccessful && source.task.result == null)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Service took too long to process intent: x.ACTION finishing." })
    }

    @Test
    fun repostsVsyncCallback() {
        // Paused, vsyncs come only as the clock advances, so re-posts do not spin.
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(15))
        val poster = VsyncPoster(Choreographer.getInstance())
        // Kind 17 re-posts its callback every frame. With a 15 ms frame delay, frames fall at 15
        // ms and 30 ms within the 40 ms idled, giving 2 vsyncs.
        run(poster, 17); idle(); idle()
        assertEquals(2, poster.vsyncs)
    }

    @Test
    fun retriesAndHandsStreamWorkToOwner() {
        val call = StreamHandle(WorkRunner {}, CallState())
        val retry = RetryScheduler(call).apply { scheduledTask = future }
        run(retry, 19)
        call.state.closed = true; retry.scheduledTask = future; run(retry, 19)
        // Over the two runs, first with the call open and then with it closed, attempts reach 1
        // and scheduledTask ends up cleared.
        assertTrue(call.attempts == 1 && retry.scheduledTask == null)
        // The serial executor logs each runnable before running it, so log.size counts how many
        // runnables passed through it across kinds 21 and 28.
        val owner = WorkRunner(SerialExecutor { log.add(it); it.run() })
        run(StreamHandle(owner, CallState()), 21); run(owner, 28)
        assertTrue(log.size == 3 && c_2.runs.takeLast(2) == listOf(owner to 29, owner to 29))
    }

    @Test
    fun closesAndReopensCamera() {
        val manager = ctx.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            // Kind 22 on the opened device closes it, so onClosed records it once the looper is
            // idled.
            override fun onOpened(c: CameraDevice) = run(c, 22)
            override fun onDisconnected(c: CameraDevice) {}
            override fun onError(c: CameraDevice, e: Int) {}
            override fun onClosed(c: CameraDevice) = log.add(c).let {}
        }, Handler(Looper.getMainLooper()))
        idle()
        assertEquals(1, log.size)
        // Builds a controller in the given state, runs kind 23 on a reopen request, idles the
        // looper and returns the opened device's id, or null.
        fun opened(active: Boolean, state: CameraState, cancelled: Boolean = false) = CameraController(manager, "0").also {
            it.state = state
            run(ReopenRequest(CameraHandle(it, active)).apply { this.cancelled = cancelled }, 23)
            idle()
        }.device?.id
        assertEquals("0", opened(false, CameraState.REOPENING))
        assertEquals("0", opened(true, CameraState.REOPENING_QUIRK))
        assertNull(opened(false, CameraState.REOPENING, true))
        // Both reopening states open camera "0" when the request is not cancelled. A cancelled
        // request opens nothing. The OPENING state throws.
        assertThrows(IllegalStateException::class.java) { opened(false, CameraState.OPENING) }
    }

    @Test
    fun flushesCapturesAndClosesSessions() {
        val queue = CaptureQueue { log.add(it) }
        run(queue, 24)
        // Kind 24 on an empty queue logs nothing. With two messages it hands the whole list to the
        // sink and leaves pending empty.
        queue.pending.addAll(listOf("m1", "m2")); run(queue, 24)
        val s1 = CaptureSession { log.add(1 to it) }
        val s2 = CaptureSession { log.add(2 to it) }
        // Kind 25 calls each session's callback with that session, in the set's insertion order.
        run(linkedSetOf(s1, s2), 25)
        assertEquals(listOf(listOf("m1", "m2"), 1 to s1, 2 to s2), log + queue.pending)
    }

    @Test
    fun loadsEmojiFontAndCompletesOnce() {
        // An OpenType file with only a "meta" table, whose "Emji" entry holds "EMOJI".
        val font = ("0001000000010010000000006d657461000000000000001c0000002100000001000000000000000000000001" +
            "456d6a690000001c00000005454d4f4a49").hexToByteArray()
        val uri = Uri.fromFile(File(ctx.cacheDir, "e.ttf").apply { writeBytes(font) })
        val exec = Executors.newSingleThreadExecutor()
        // The FontInfo code acts as the fetch result: 1 logs the not-OK message and 0 loads the
        // font's metadata. Results reach the log through LogEmojiCallback.
        fun loader(code: Int) = FontLoader(ctx) { FontInfo(uri, code) }.apply { callback = EmojiLoadCallback(LogEmojiCallback(log), exec) }
        val failing = loader(1).also { run(it, 27) }
        // On failure the loader drops its callback and shuts down the executor.
        assertTrue(failing.callback == null && exec.isShutdown)
        // With no callback set, kind 27 never calls the supplier, since no 0 appears in the log.
        run(FontLoader(ctx) { log.add(0); FontInfo(uri, 0) }, 27)
        run(loader(0), 27)
        assertEquals(listOf("fetchFonts result is not OK. (1)", "EMOJI"), log)
        val holder = CompletionHolder(Completer())
        val done = holder.completer!!.future
        repeat(2) { run(holder, 29) }
        // The first run completes the future with null and clears the completer. The second run
        // then finds none and does not throw.
        assertTrue(done.getNow(0) == null && holder.completer == null)
    }
}
