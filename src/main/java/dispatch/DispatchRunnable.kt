package dispatch

import activity.DeferredRunner
import activity.HostActivity

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.camera2.CameraDevice
import android.os.HandlerThread
import android.os.Trace
import android.util.Log

import async.WorkQueue

import availability.AvailabilityRelay

import camera.CameraHandle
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

import registry.ListenerKey
import registry.ListenerRegistry
import registry.NotifyRequest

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

import typeface.TypefaceFactory

import work.WorkRunner

import java.nio.MappedByteBuffer
import java.util.ArrayDeque
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ScheduledFuture

/** Runs one of several small tasks on [target], selected by [kind]. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * Each kind casts target to a fixed type, so a target of the wrong type for its kind throws
     * ClassCastException.
     */
    override fun run() {
        when (kind) {
            1 -> (target as TaskHost).runPending()
            7 -> (target as ResultSink).complete(null)
            // Only casts; an IdleTask target runs no work here.
            8 -> target as IdleTask
            9 -> (target as ScheduledAction).perform()
            12 -> HostActivity.runDeferred(target as HostActivity)
            15 -> (target as FrameScheduler).listener.onFrame()
            // Decrements without a lower bound, so each post must pair with one earlier increment.
            16 -> (target as PendingCounter).pendingCount--
            17 -> {
                val vsyncPoster = target as VsyncPoster
                // Re-posts the same poster, so it is called again on each vsync.
                vsyncPoster.choreographer.postVsyncCallback(vsyncPoster)
            }
            18 -> (target as io.flutter.plugin.platform.q_2).f(false)
            21 -> {
                val owner = (target as StreamHandle).owner
                // Hands off to the owner's executor as index 28 rather than running on the posting
                // thread.
                owner.executor.execute(IndexedRunnable(owner, 28))
            }
            22 -> (target as CameraDevice).close()
            24 -> flushPending()
            // Each session receives itself as the argument of its own close notification.
            25 -> for (session in target as LinkedHashSet<CaptureSession>) session.notifyClosed(session)
            26 -> (target as AvailabilityRelay).callback.onCameraAccessPrioritiesChanged()
            27 -> loadFontsAndNotify()
            0 -> {
                val watchChangeAggregator = target as OnlineStateTracker
                // Clears the timer field before the state check, so this timer no longer counts as
                // pending even if the assertion fails.
                watchChangeAggregator.onlineStateTimer = null
                Assertions.verify(
                    "Timer should be canceled if we transitioned to a different state.",
                    (watchChangeAggregator.state as OnlineState?) == OnlineState.UNKNOWN
                )
                // The timeout in the message is fixed at 10 seconds.
                watchChangeAggregator.logOfflineWarning(
                    String.format(
                        Locale.ENGLISH,
                        "Backend didn't respond within %d seconds\n",
                        10
                    )
                )
                watchChangeAggregator.updateState(OnlineState.OFFLINE)
            }

            // Always rethrows: OutOfMemoryError stays an error wrapping the original as cause, and
            // any other throwable is wrapped in RuntimeException.
            2 -> {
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
                val firestoreChannelAsyncConnection = target as DelayedTask
                val futureTask = firestoreChannelAsyncConnection.queue as WorkQueue
                // Must run on the queue's own thread; verifyIsCurrentThread enforces that before
                // the task state is read.
                futureTask.verifyIsCurrentThread()
                // A null future means the task was already cancelled or finished, so nothing runs.
                val future = firestoreChannelAsyncConnection.scheduledFuture as ScheduledFuture<*>?
                if (future != null) {
                    // Marked done before running, so the task is not treated as pending while it
                    // executes.
                    firestoreChannelAsyncConnection.markDone()
                    (firestoreChannelAsyncConnection.task as Runnable).run()
                }
            }

            4 -> {
                val moveToFront = target as NotifyRequest
                moveToFront.prepare()
                val callback = moveToFront.registry as ListenerRegistry
                // A null key set notifies every registered listener; otherwise only given keys
                // still present in the map are notified.
                val keys = moveToFront.keys as HashSet<ListenerKey>?
                synchronized(callback.lock) {
                    for (activityLifecycleListener in (keys ?: callback.listeners.keys)) {
                        if (callback.listeners.containsKey(activityLifecycleListener)) {
                            callback.notifyListener(callback.listeners[activityLifecycleListener])
                        }
                    }
                }
            }

            5 -> {
                val countDownLatch = target as CountDownGate
                synchronized(countDownLatch.lock) {
                    // Once cancelled, further counts are ignored and the gate is never released.
                    if (countDownLatch.cancelled) return
                    countDownLatch.remaining--
                    if (countDownLatch.remaining > 0) return
                    // A count below zero means more decrements than expected; it records a failure
                    // instead of releasing a second time.
                    if (countDownLatch.remaining < 0) {
                        val illegalStateException = IllegalStateException()
                        synchronized(countDownLatch.lock) { countDownLatch.failure = illegalStateException }
                        return
                    }
                    // Releases only when the count reaches exactly zero.
                    countDownLatch.release()
                }
            }

            6 -> (target as HandlerThread).quit()
            10 -> {
                val interactiveInteropFragment = target as androidx.lifecycle.I_2
                val lifecycleRegistry = interactiveInteropFragment.f
                // Sends ON_PAUSE only when b is zero, and sets c so the following ON_STOP check
                // can pass.
                if (interactiveInteropFragment.b == 0) {
                    interactiveInteropFragment.c = true
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_PAUSE)
                }
                // ON_STOP requires that ON_PAUSE was already sent, keeping the events in order.
                if (interactiveInteropFragment.a == 0 && interactiveInteropFragment.c) {
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_STOP)
                    interactiveInteropFragment.d = true
                }
            }

            11 -> {
                val interactiveInteropFragment = target as DeferredRunner
                val runnable = interactiveInteropFragment.pending
                if (runnable != null) {
                    // If run throws, pending is not cleared and remains set.
                    runnable.run()
                    interactiveInteropFragment.pending = null
                }
            }

            13 -> {
                val firebaseInbox = target as PreferencesQueue
                // Locked on the queue so the snapshot cannot change while it is joined.
                synchronized(firebaseInbox.queue) {
                    (firebaseInbox.preferences as SharedPreferences).edit()
                        .putString(firebaseInbox.storageKey as String?, (firebaseInbox.queue as ArrayDeque<String>).fold(
                            StringBuilder(), { str, it -> str.append("$it${firebaseInbox.separator}") }
                        ).toString())
                        .commit()
                }
            }

            14 -> {
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " +
                        ((target as IntentTimeout).intent.action) +
                        " finishing."
                )
                (target as IntentTimeout).taskSource.trySetResult(null)
            }

            19 -> {
                val executionSequence = target as RetryScheduler
                val clientStream = executionSequence.pendingCall
                if (clientStream != null) {
                    val callState = clientStream.state as CallState
                    // A cancelled or closed call is not restarted, but scheduledTask is still
                    // cleared.
                    if (!(callState.cancelled || callState.closed)) clientStream.restart()
                }
                executionSequence.scheduledTask = null
            }

            20 -> (target as StreamCloser).close()
            23 -> {
                val reopenTask = target as ReopenRequest
                if (!reopenTask.cancelled) {
                    // A reopen request is only expected while the device is in one of the two
                    // reopening states.
                    CompatHelper.checkState(
                        null,
                        (reopenTask.camera as CameraHandle).device.state == CameraState.REOPENING ||
                            (reopenTask.camera as CameraHandle).device.state == CameraState.REOPENING_QUIRK
                    )
                    if ((reopenTask.camera as CameraHandle).shouldReopen()) {
                        (reopenTask.camera as CameraHandle).device.reopen(true)
                    } else {
                        (reopenTask.camera as CameraHandle).device.open(true)
                    }
                }
            }

            28 -> {
                val ownerInfoLookupTask = target as WorkRunner
                (ownerInfoLookupTask.executor as SerialExecutor).submit(
                    io.flutter.plugins.firebase.auth.c_2(
                        ownerInfoLookupTask,
                        29
                    )
                )
            }

            else -> {
                val easyImage = target as CompletionHolder
                // Completes at most once: the completer is dropped after set, so a second run does
                // nothing.
                easyImage.completer?.set(null)
                easyImage.completer = null
            }
        }
    }

    private fun flushPending() {
        val pendingMessages: CaptureQueue = target as CaptureQueue
        synchronized(pendingMessages.lock) {
            if (pendingMessages.pending.isNotEmpty()) {
                try {
                    // The finally block clears pending even if dispatch throws, so messages are
                    // never dispatched twice.
                    pendingMessages.dispatch(pendingMessages.pending)
                } finally {
                    pendingMessages.pending.clear()
                }
            }
        }
    }

    private fun loadFontsAndNotify() {
        val emojiCompatInitializerHelper: FontLoader =
            target as FontLoader
        synchronized(emojiCompatInitializerHelper.lock) {
            // With no callback, the font is not fetched.
            if (emojiCompatInitializerHelper.callback == null) return
        }
        try {
            val fontInfo: FontInfo = emojiCompatInitializerHelper.fetchFont()
            val resultCode = fontInfo.resultCode
            // Result code 2 only takes and releases the lock; then, because it is not 0, it fails
            // like any other non-zero code.
            if (resultCode == 2) {
                synchronized(emojiCompatInitializerHelper.lock) {}
            }

            // Only result code 0 continues; the throw goes to the catch below and is reported
            // through onFailed.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val metadataRepo: MetadataRepo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context: Context = emojiCompatInitializerHelper
                    .context
                val fonts = arrayOf(fontInfo)
                Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                // The inner trace section is closed even if typeface creation throws, keeping
                // begin and end sections paired.
                val typeface: Typeface? = try {
                    TypefaceFactory.instance.createTypeface(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer: MappedByteBuffer? =
                    FontFiles.mapFont(
                        emojiCompatInitializerHelper.context,
                        fontInfo.uri
                    )
                // Both the typeface and the mapped buffer are needed to build the metadata repo.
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
                // Closes the outer buildTypeface section on every path, including the throws
                // above.
                Trace.endSection()
            }
            synchronized(emojiCompatInitializerHelper.lock) {
                // The callback is read again under the lock, since it may have been cleared while
                // the font loaded.
                emojiCompatInitializerHelper.callback?.onLoaded(metadataRepo)
            }
            emojiCompatInitializerHelper.cleanUp()
        } catch (t: Throwable) {
            synchronized(emojiCompatInitializerHelper.lock) {
                emojiCompatInitializerHelper.callback?.onFailed(t)
            }
            emojiCompatInitializerHelper.cleanUp()
        }
    }
}
