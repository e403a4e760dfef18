/*
 * Runs one small job per instance on the object held in target, with kind choosing both the type
 * target is cast to and the action taken; a kind that matches no listed case completes a
 * CompletionHolder. Each case casts target directly, so a target of the wrong type for its kind
 * throws a ClassCastException when run. The font and capture-queue cases are split out into
 * private helpers, and several cases take the target's own lock before touching its shared state.
 */
package dispatch

import activity.DeferredRunner
import activity.HostActivity

import android.content.Context
import android.graphics.Typeface
import android.hardware.camera2.CameraDevice
import android.os.HandlerThread
import android.os.Trace
import android.provider.FontsContract.Columns
import android.util.Log

import availability.AvailabilityRelay

import camera.CameraState
import camera.CaptureQueue
import camera.CaptureSession

import capture.CompletionHolder

import checks.Assertions

import common.IndexedRunnable
import common.TraceNames

import compat.CompatHelper

import completion.ResultSink

import connectivity.OnlineState

import control.TaskHost

import counting.CountDownGate

import display.FrameScheduler
import display.PendingCounter
import display.VsyncPoster

import emoji.FontLoader

import executors.SerialExecutor

import files.FontFiles

import fonts.FontInfo

import idle.IdleTask

import metadata.MetadataReader

import registry.NotifyRequest

import scheduling.ScheduledAction

import services.IntentTimeout
import services.MetadataRepo

import timing.DelayedTask

import tracking.OnlineStateTracker
import tracking.PreferencesQueue

import transport.ReopenRequest
import transport.RetryScheduler
import transport.StreamCloser
import transport.StreamHandle

import typeface.TypefaceFactory

import work.WorkRunner

import java.nio.MappedByteBuffer
import java.util.LinkedHashSet
import java.util.Locale

/** Runs one of several small tasks on [target], selected by [kind]. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as TaskHost).runPending()
            7 -> (target as ResultSink).complete(null)
            8 -> target as IdleTask
            9 -> (target as ScheduledAction).perform()
            12 -> HostActivity.runDeferred(target as HostActivity)
            15 -> (target as FrameScheduler).listener.onFrame()
            16 -> (target as PendingCounter).pendingCount--
            17 -> {
                val vsyncPoster = target as VsyncPoster
                vsyncPoster.choreographer.postVsyncCallback(vsyncPoster)
            }
            18 -> (target as io.flutter.plugin.platform.q_2).f(false)
            21 -> {
                // Does no work on the stream itself; it posts an IndexedRunnable with kind 28 for
                // the stream's owner onto that owner's executor.
                val owner = (target as StreamHandle).owner
                owner.executor.execute(IndexedRunnable(owner, 28))
            }
            22 -> (target as CameraDevice).close()
            24 -> flushPending()
            25 -> for (session in target as LinkedHashSet<CaptureSession>) session.notifyClosed(session)
            26 -> (target as AvailabilityRelay).callback.onCameraAccessPrioritiesChanged()
            27 -> loadFontsAndNotify()
            0 -> {
                // Runs when the online-state timer fires. The timer reference is cleared first,
                // and the tracker must still be UNKNOWN. The warning reports a 10-second limit,
                // and then the state becomes OFFLINE.
                val tracker = target as OnlineStateTracker
                tracker.onlineStateTimer = null
                Assertions.verify(
                    "Timer should be canceled if we transitioned to a different state.",
                    tracker.state == OnlineState.UNKNOWN
                )
                tracker.logOfflineWarning(
                    String.format(
                        Locale.ENGLISH,
                        "Backend didn't respond within %d seconds\n",
                        10
                    )
                )
                tracker.updateState(OnlineState.OFFLINE)
            }

            2 -> {
                // This case always throws. An OutOfMemoryError is replaced by a new one that
                // carries a hint about query size and keeps the original as its cause. Any other
                // throwable is wrapped in a RuntimeException.
                val exception = target as Throwable
                if (exception is OutOfMemoryError) {
                    val outOfMemoryError =
                        OutOfMemoryError(
                            "Firestore (25.1.4) ran out of memory. Check your queries to make sure " +
                                "they are not loading an excessive amount of data."
                        )
                    outOfMemoryError.initCause(exception)
                    throw outOfMemoryError
                }
                throw RuntimeException(
                    "Internal error in Cloud Firestore (25.1.4).",
                    exception
                )
            }

            3 -> {
                val delayedTask = target as DelayedTask
                delayedTask.queue.verifyIsCurrentThread()
                val future = delayedTask.scheduledFuture
                // The task runs only while a scheduled future is still recorded, and it is marked
                // done before it runs.
                if (future != null) {
                    delayedTask.markDone()
                    delayedTask.task.run()
                }
            }

            4 -> {
                val request = target as NotifyRequest
                request.prepare()
                val registry = request.registry
                val keys = request.keys
                synchronized(registry.lock) {
                    // A null key set means every registered listener is notified. Keys no longer
                    // in the map are skipped by the containsKey check, and all of this happens
                    // under the registry lock.
                    for (key in (keys ?: registry.listeners.keys)) {
                        if (registry.listeners.containsKey(key)) {
                            registry.notifyListener(registry.listeners[key])
                        }
                    }
                }
            }

            5 -> {
                val gate = target as CountDownGate
                // A cancelled gate ignores the count. Otherwise each run takes one from remaining,
                // and only the run that brings it to exactly zero calls release; for example,
                // remaining 2 needs two runs. A count below zero records an IllegalStateException
                // as the failure instead.
                synchronized(gate.lock) {
                    if (gate.cancelled) return
                    gate.remaining--
                    if (gate.remaining > 0) return
                    if (gate.remaining < 0) {
                        synchronized(gate.lock) { gate.failure = IllegalStateException() }
                        return
                    }
                    gate.release()
                }
            }

            6 -> (target as HandlerThread).quit()
            10 -> {
                val lifecycleOwner = target as androidx.lifecycle.I_2
                val lifecycleRegistry = lifecycleOwner.f
                if (lifecycleOwner.b == 0) {
                    lifecycleOwner.c = true
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (lifecycleOwner.a == 0 && lifecycleOwner.c) {
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_STOP)
                    lifecycleOwner.d = true
                }
            }

            11 -> {
                val runner = target as DeferredRunner
                // pending is cleared only after it returns normally, so a runnable that throws
                // stays set.
                val runnable = runner.pending
                if (runnable != null) {
                    runnable.run()
                    runner.pending = null
                }
            }

            13 -> {
                val preferencesQueue = target as PreferencesQueue
                synchronized(preferencesQueue.queue) {
                    // Every queued item is written followed by the separator, including a trailing
                    // one: items a and b with separator "," store "a,b,". commit writes
                    // synchronously while the queue lock is held.
                    preferencesQueue.preferences.edit()
                        .putString(preferencesQueue.storageKey, preferencesQueue.queue.fold(
                            StringBuilder(), { str, it -> str.append("$it${preferencesQueue.separator}") }
                        ).toString())
                        .commit()
                }
            }

            14 -> {
                // Logs the timed-out intent's action, then completes the task source with a null
                // result; trySetResult leaves an already completed task unchanged.
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " +
                        ((target as IntentTimeout).intent.action) +
                        " finishing."
                )
                (target as IntentTimeout).taskSource.trySetResult(null)
            }

            19 -> {
                val retryScheduler = target as RetryScheduler
                val pendingCall = retryScheduler.pendingCall
                // The pending call restarts only if it is neither cancelled nor closed.
                // scheduledTask is reset to null in every case.
                if (pendingCall != null) {
                    val callState = pendingCall.state
                    if (!(callState.cancelled || callState.closed)) pendingCall.restart()
                }
                retryScheduler.scheduledTask = null
            }

            20 -> (target as StreamCloser).close()
            23 -> {
                val request = target as ReopenRequest
                if (!request.cancelled) {
                    // The camera must be in one of the two reopening states. shouldReopen then
                    // picks reopen over a fresh open.
                    CompatHelper.checkState(
                        null,
                        request.camera.device.state == CameraState.REOPENING ||
                            request.camera.device.state == CameraState.REOPENING_QUIRK
                    )
                    if (request.camera.shouldReopen()) {
                        request.camera.device.reopen(true)
                    } else {
                        request.camera.device.open(true)
                    }
                }
            }

            28 -> {
                // The work moves onto the runner's executor, which must be a SerialExecutor or the
                // cast fails.
                val runner = target as WorkRunner
                (runner.executor as SerialExecutor).submit(
                    io.flutter.plugins.firebase.auth.c_2(
                        runner,
                        29
                    )
                )
            }

            else -> {
                // Completes the holder once with null and drops the completer, so a repeat run
                // finds nothing to set.
                val holder = target as CompletionHolder
                holder.completer?.set(null)
                holder.completer = null
            }
        }
    }

    private fun flushPending() {
        val queue = target as CaptureQueue
        synchronized(queue.lock) {
            if (queue.pending.isNotEmpty()) {
                // pending is cleared in the finally block, so a dispatch that throws still empties
                // the queue and the same batch is not sent again.
                try {
                    queue.dispatch(queue.pending)
                } finally {
                    queue.pending.clear()
                }
            }
        }
    }

    private fun loadFontsAndNotify() {
        val loader = target as FontLoader
        synchronized(loader.lock) {
            // With no callback there is nobody to notify, so fetching is skipped. The callback is
            // read again under the lock when reporting, in both the success and failure paths.
            if (loader.callback == null) return
        }
        try {
            val fontInfo: FontInfo = loader.fetchFont()
            val resultCode = fontInfo.resultCode
            // FONT_UNAVAILABLE only takes and releases the lock; then, because it is not OK, it
            // fails like any other code.
            if (resultCode == Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.lock) {}
            }

            // Only RESULT_CODE_OK continues; the throw goes to the catch below and is reported
            // through onFailed.
            if (resultCode != Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadataRepo: MetadataRepo = try {
                // The outer trace section wraps typeface creation and font-file mapping. Each
                // beginSection is paired with an endSection in a finally block, so the sections
                // stay balanced when a step throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context: Context = loader.context
                val fonts = arrayOf(fontInfo)
                Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                val typeface: Typeface? = try {
                    TypefaceFactory.instance.createTypeface(context, fonts, Typeface.NORMAL)
                } finally {
                    Trace.endSection()
                }
                val buffer: MappedByteBuffer? =
                    FontFiles.mapFont(
                        loader.context,
                        fontInfo.uri
                    )
                // A missing mapped buffer or typeface fails the load; the throw reaches the outer
                // catch and is reported through onFailed.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    MetadataRepo(typeface, MetadataReader.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.lock) {
                loader.callback?.onLoaded(metadataRepo)
            }
            // cleanUp runs after the callback on both the success and failure paths.
            loader.cleanUp()
        } catch (t: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(t)
            }
            loader.cleanUp()
        }
    }
}
