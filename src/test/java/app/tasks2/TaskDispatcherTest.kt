/*
 * Tests TaskDispatcher, which is built from up to three collaborators plus, in most calls, an
 * integer kind, and which does a different action for each kind when run() is called. Each test
 * builds the objects for one or two kinds and runs the dispatcher directly on the test thread. It
 * then checks the effects through the shared calls list or through the collaborators' own state.
 * Robolectric supplies the Android classes these kinds touch, such as Looper, AudioTrack, Surface
 * and the log shadow. The kind29 and kinds8And11 tests use constructor forms that take no kind
 * argument.
 */
package app.tasks2

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.*
import android.media.*
import android.os.*
import android.view.Surface
import androidx.lifecycle.*
import app.bridge.EventDispatcher
import audio.AudioReleaser
import camera.SurfaceListener
import channel.*
import collect.ViewDocuments
import com.google.android.gms.tasks.*
import core.*
import decorators.BackendDecorator
import events.*
import futures.ResultCallback
import intents.IntentReceiver
import io.flutter.plugins.firebase.firestore.p_2
import java.io.*
import java.util.concurrent.*
import java.util.logging.LogRecord
import listener.ListenerSession
import listeners.ViewListener
import monitor.RequestMonitor
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import playback.ReleaseListener
import requests.RequestToken
import session.*
import state.*
import store.EventStore
import subscription.Subscription
import transport.EventDispatcherHolder
import view.*
import viewsource.ViewPeriod

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    /**
     * Records every callback value in arrival order. JUnit makes a new test instance for each
     * method, so every test starts with an empty list.
     */
    private val calls = ArrayList<Any?>()

    @Test
    fun kind0() {
        val h = ListenerHolder(object : SnapshotListener {
            override fun onValue(snapshot: List<*>) { calls.add(snapshot) }
            override fun onError(error: Throwable) { calls += error }
        })
        val err = IOException("x")
        // With a non-null error, kind 0 sends it to onError; with null, it sends the list to
        // onValue. That order of runs gives [err, [a]].
        TaskDispatcher(err, listOf("a"), h, 0).run()
        TaskDispatcher(null, listOf("a"), h, 0).run()
        assertEquals(listOf(err, listOf("a")), calls)
    }

    @Test
    fun kind1() {
        val entries = arrayListOf(ListenerEntry("a", LiveData().apply { value = "v" }))
        // Key 'b' matches no entry and records nothing. Key 'a' yields that entry's LiveData value
        // 'v', which was set before the run.
        TaskDispatcher(entries, E_2 { calls += it }, "b", 1).run()
        TaskDispatcher(entries, E_2 { calls += it }, "a", 1).run()
        assertEquals(listOf("v"), calls)
    }

    @Test
    fun kind2() {
        val h = AsyncListener(EventListener { v, e -> calls.addAll(listOf(v, e)) })
        TaskDispatcher(h, "v", null, 2).run()
        // Once the listener is muted, the second dispatch records nothing, so only the pair ('v',
        // null) from the first run is left.
        h.muted = true
        TaskDispatcher(h, "w", null, 2).run()
        assertEquals(listOf("v", null), calls)
    }

    @Test
    fun kind6() {
        val periods = listOf(ViewPeriod())
        val host = object : ViewHost {
            override fun snapshot() = periods
            override fun currentUid() = "u2"
        }
        val state = ViewState()
        // Listeners p1, p2 and p3 carry uids u1, u2 and u3; the host reports u2 as the current
        // uid.
        val (p1, p2, p3) = listOf("u1", "u2", "u3").map(::ViewListener)
        TaskDispatcher(LocalViewChanges(ViewStore(state, host)), ViewDocuments(listOf(p1, p2, p3)), p3, 6).run()
        assertEquals(listOf(p1, p2, p3), state.value!!.toList())
        // first and last are the two ends of the list. current is p2, whose uid matches the host's
        // 'u2', even though p3 was passed as the third argument.
        assertEquals(listOf(p1, p3, p2), listOf(state.first, state.last, state.current))
        // The host's snapshot list itself becomes the timeline, not a copy of it.
        assertSame(periods, state.timeline)
    }

    @Test
    fun kinds7And12() {
        val r1 = Runnable { calls += 1 }
        val r2 = Runnable { calls += 2 }
        // Kinds 7 and 12 run r1 when the flag is true and r2 when it is false. Two runs per loop
        // pass give [1, 1, 2, 2]. The flag's position differs between the two session
        // constructors.
        for (f in listOf(true, false)) {
            TaskDispatcher(ClientSession(f, SessionClient()), r1, r2, 7).run()
            TaskDispatcher(ListenerSession(SessionClient(), f), r1, r2, 12).run()
        }
        assertEquals(listOf(1, 1, 2, 2), calls)
    }

    @Test
    fun kinds8And11() {
        val c = SessionClient()
        val cb = object : ResultCallback {
            override fun success(result: Any?) { calls += "ok" }
            override fun fail(error: Throwable) { calls += error }
        }
        // A ClientSession with true adds the subscription to the client and reports "ok".
        TaskDispatcher(ClientSession(true, c), Subscription("t"), cb).run()
        assertEquals(setOf(Subscription("t")), c.subscriptions)
        TaskDispatcher(ClientSession(true, c), Subscription("t"), cb).run()
        // The repeated ClientSession run reports an error, and the ListenerSession run with false
        // reports "ok". After both, the client holds no subscriptions.
        TaskDispatcher(ListenerSession(c, false), Subscription("t"), cb).run()
        assertTrue(c.subscriptions.isEmpty())
        // Strings stay as they are, and errors become whether they are IllegalStateException,
        // which must give [ok, true, ok].
        assertEquals(listOf("ok", true, "ok"), calls.map { it as? String ?: (it is IllegalStateException) })
    }

    @Test
    fun kind9() {
        val handler: (SessionEvent) -> Unit = { calls += it }
        // The entry's executor discards whatever it is given. The handler is still recorded, so
        // kind 9 calls it without going through that executor.
        TaskDispatcher(EventDispatcher(), SessionEvent("e"), mapOf(handler to Executor {}).entries.first(), 9).run()
        assertEquals(listOf(SessionEvent("e")), calls)
    }

    @Test
    fun kind13() {
        val ex = Executors.newSingleThreadExecutor()
        // Presets the shared releaser with one outstanding release and a live executor.
        AudioReleaser.apply { count = 1; executor = ex }
        val track = AudioTrack.Builder().setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(1024).build()
        TaskDispatcher(track, Handler(Looper.getMainLooper()), ReleaseListener { calls += "r" }, 13).run()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        // After the run, the count has gone from 1 to 0, and the executor is shut down and
        // cleared.
        assertEquals(0, AudioReleaser.count)
        assertTrue(ex.isShutdown)
        assertNull(AudioReleaser.executor)
        // The release listener is reached through the main-looper Handler. Idling the looper runs
        // what was posted, after which 'r' is recorded.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("r"), calls)
    }

    @Test
    fun kind14() {
        // Runs kind 14 with an executor that runs inline, so the returned task is already complete
        // and can be read directly.
        fun run(c: CallableTask): Task<Any> =
            TaskCompletionSource<Any>().also { TaskDispatcher(c, Executor { it.run() }, it, 14).run() }.task
        assertEquals("v", run { Tasks.forResult("v") }.result)
        val io = IOException()
        assertSame(io, run { Tasks.forException<Any>(io) }.exception)
        // Whether the callable returns a failed task or throws an Exception, the same Exception
        // object becomes the task's exception.
        assertSame(io, run { throw io }.exception)
        val err = AssertionError()
        // A throwable that is not an Exception is wrapped in an IllegalStateException with a fixed
        // message, and the original is kept as its cause.
        val e = run { throw err }.exception as IllegalStateException
        assertEquals("Unhandled throwable in callTask.", e.message)
        assertSame(err, e.cause)
    }

    @Test
    fun kind15() {
        val st = TaskState(TaskView())
        // Kind 15 stores the name, shows element 3 with value 'd' and leaves the view not dirty.
        TaskDispatcher(TaskHolder(TaskOwner(st)), "n", TaskElement(3, "d"), 15).run()
        assertEquals("n", st.name)
        assertEquals(mapOf(3 to "d"), st.view.shown)
        assertFalse(st.view.dirty)
        st.view.registry.entries.byId[4] = "e"
        // Element 4 is registered and its value is null, so after this run the shown map is still
        // {3=d}.
        TaskDispatcher(TaskHolder(TaskOwner(st)), "m", TaskElement(4, null), 15).run()
        assertEquals(mapOf(3 to "d"), st.view.shown)
    }

    @Test
    fun kind16() {
        val out = ByteArrayOutputStream()
        TaskDispatcher(WriterHolder(out), byteArrayOf(1, 2), null, 16).run()
        assertArrayEquals(byteArrayOf(1, 2), out.toByteArray())
        val bad = object : OutputStream() { override fun write(b: Int) = throw IOException() }
        // The stream's IOException must not escape run(). The test passes only because this call
        // returns normally.
        TaskDispatcher(WriterHolder(bad), byteArrayOf(1), null, 16).run()
    }

    @Test
    fun kind17() {
        val intent = Intent("A")
        val tcs = TaskCompletionSource<Void>()
        TaskDispatcher(IntentReceiver { calls += it }, intent, tcs, 17).run()
        assertEquals(listOf(intent), calls)
        assertTrue(tcs.task.isSuccessful)
        val t2 = TaskCompletionSource<Void>()
        assertThrows(IllegalStateException::class.java) {
            // The receiver's exception propagates out of run().
            TaskDispatcher(IntentReceiver { throw IllegalStateException() }, intent, t2, 17).run()
        }
        // The source is still completed successfully even though the receiver threw.
        assertTrue(t2.task.isSuccessful)
    }

    @Test
    fun kind26() {
        val cb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {}
            override fun onConfigureFailed(s: CameraCaptureSession) {}
            override fun onSurfacePrepared(s: CameraCaptureSession, sf: Surface) { calls.addAll(listOf(s, sf)) }
        }
        // Bare session (no public constructor).
        val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        // The instance skips every constructor, so only its identity is used: onSurfacePrepared
        // must receive this exact session and this exact surface.
        val session = (u as sun.misc.Unsafe)
            .allocateInstance(Class.forName("android.hardware.camera2.impl.CameraCaptureSessionImpl")) as CameraCaptureSession
        val surface = Surface(SurfaceTexture(0))
        TaskDispatcher(SurfaceListener(cb), session, surface, 26).run()
        assertEquals(listOf(session, surface), calls)
        surface.release()
    }

    @Test
    fun kind28() {
        val t = RequestToken()
        val m = RequestMonitor(mutableListOf(t))
        TaskDispatcher(m, RequestListener(), t, 28).run()
        // Kind 28 removes the token from the monitor and logs exactly one RequestMonitor line
        // containing " done ".
        assertTrue(m.tokens.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("RequestMonitor").single().msg.contains(" done "))
    }

    @Test
    fun kind29() {
        // Sends the holder's java.util.logging messages into calls, interleaved with the callback
        // results. The handler stays attached to the static logger after the test.
        EventDispatcherHolder.logger.addHandler(object : java.util.logging.Handler() {
            override fun publish(r: LogRecord) { calls += r.message }
            override fun flush() {}
            override fun close() {}
        })
        val store = EventStore()
        // 'cct' maps to a decorator that prefixes the payload with 'd', 'y' maps to an Int, and
        // 'x' is not registered.
        val holder = EventDispatcherHolder(mapOf("cct" to BackendDecorator { EventContext("d" + it.payload) }, "y" to 0), store)
        // This form takes a record, a callback and a context, with no kind.
        for (b in listOf("cct", "x", "y")) TaskDispatcher(holder, EventRecord(b), p_2 { calls += "$it" }, EventContext("e")).run()
        // Only 'cct' stores an event: context 'e' is decorated to 'de' and keyed by its record.
        assertEquals(mapOf(EventRecord("cct") to listOf(EventContext("de"))), store.events)
        val m = "Transport backend 'x' is not registered"
        // 'cct' passes null to its callback. 'x' logs the not-registered message and then passes
        // an IllegalArgumentException to the callback.
        assertEquals(listOf("null", m, "java.lang.IllegalArgumentException: $m"), calls.take(3))
        // 'y', whose backend is an Int, ends in a ClassCastException at index 4; index 3 is not
        // checked.
        assertTrue("$calls", calls[4].toString().startsWith("java.lang.ClassCastException"))
    }
}
