/*
 * Packs many small deferred jobs into one Runnable. The selector is fixed at construction and
 * picks a branch in run. That branch casts target and argument to the types it expects and
 * performs one call or a short sequence. Branches holding a TaskCompletionSource or Completer
 * report success or failure through it, while branches given an s_2 answer through its c method or
 * through ErrorReplies.sendError. Several branches block in Tasks.await, which throws when called
 * on the main thread, so those runs must happen on another thread.
 */
package app.tasks

import camera.CaptureSessionSetup
import camera.ProcessingNode
import camera.SessionErrorHandler
import camera.SessionErrorKind
import camera.UseCaseAttachment

import media.TrackFormat
import media.VideoDimensions

import consumers.ValueConsumer

import firestoreclient.ClientProvider
import firestorecore.CoreClient
import firestorecore.CoreOperation

import playback.DecoderStats
import playback.EventSource
import playback.VideoDimensionsEvent
import playback.VideoEventInfo

import local.SqlitePersistence

import analytics.IndexedEvent

import renderer.EventDispatcher

import util.ListenerUtil

import events.PairedEvent

import activity.ActivityCallback
import activity.CallbackTask

import components.ComponentHolder

import source.MediaPeriodKey
import source.ProgressivePeriod

import extractor.SeekTable

import intents.IntentHandler
import intents.ResultCallable

import video.SizeRelay

import display.VideoDisplay

import logging.LogLevel
import logging.Logger

import replies.ErrorReplies

import camera2.CameraControl
import camera2.CameraController
import camera2.CaptureResultDispatcher
import camera2.CaptureResultListener
import camera2.SessionUpdateWaiter

import concurrent.Completer

import futures.FutureUtils

import adapters.FutureAdapter

import firebase.AppInstance

import presence.CameraPresenceSource

import compat.CameraAccessFailure

import cameracore.CameraIdGroup
import cameracore.CameraListFailure

import imaging.WriterState

import fonts.FontCallback

import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import android.view.Surface

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.I_2
import com.google.firebase.firestore.Q_2
import com.google.firebase.firestore.U_2

import io.flutter.plugins.firebase.auth.s_2
import io.flutter.plugins.firebase.firestore.g
import io.flutter.plugins.firebase.firestore.r_2
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.util.concurrent.CountDownLatch

/** Runs one of several deferred operations, chosen by [selector], on [target] and [argument]. */
class TaskRunnable(
    val selector: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    /**
     * Convenience form that always selects branch 13, storing the dispatcher as target and the
     * format as argument.
     */
    constructor(target: EventDispatcher, argument: TrackFormat, unused: EventSource) :
        this(13, target, argument)
    /**
     * Selects branch 25. The CameraController becomes argument and the use-case id becomes target,
     * which is the order branch 25 casts them in.
     */
    constructor(argument: CameraController, target: String) :
        this(25, target, argument)

    override fun run() {
        // Every branch assumes the selector matches the runtime types of target and argument. A
        // mismatch throws at the cast instead of being reported through any completion object.
        when (selector) {
            0 -> {
                val id = target as String
                val source = argument as TaskCompletionSource<Any?>
                try {
                    val app = AppInstance.getInstance(id)
                    try {
                        // An IllegalStateException from delete is swallowed, so the source still
                        // receives a null result. Any other failure, including one from
                        // getInstance, fails the source instead.
                        app.delete()
                    } catch (ise: IllegalStateException) {
                    }
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            1 -> (target as FontCallback).onTypeface(argument as Typeface)
            2 -> FlutterFirebaseMessagingBackgroundService.Z.C(target as Intent, argument as CountDownLatch)
            3 -> {
                val holder = target as ComponentHolder
                val callback = argument as ActivityCallback
                // The CallbackTask goes to the holder's executor, so the callback runs on that
                // executor's thread rather than on the thread running this runnable.
                holder.executor.execute(CallbackTask(callback, holder))
            }
            4 -> (target as ValueConsumer).accept(argument)
            5 -> (target as ProgressivePeriod).applySeekTable(argument as SeekTable)
            6 -> (target as IntentHandler).handle(argument as Intent)
            7 -> {
                val callable = target as ResultCallable
                val source = argument as TaskCompletionSource<Any?>
                try {
                    // The callable's return value becomes the task result, and an exception thrown
                    // by call fails the task instead.
                    source.setResult(callable.call())
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            8 -> {
                val db = target as FirebaseFirestore
                val source = argument as TaskCompletionSource<Any?>
                try {
                    SqlitePersistence.clearPersistence(db.b, db.c, db.d)
                    source.setResult(null)
                } catch (e: I_2) {
                    source.setException(e)
                }
            }
            9 -> {
                val registration = target as Q_2
                val snapshot = argument as U_2
                (registration.b.b as streams.EventSink).send(snapshot)
            }
            10 -> {
                val relay = target as SizeRelay
                val dimensions = argument as VideoDimensions
                (relay.output as VideoDisplay).sizeListener.onSizeChanged(dimensions)
            }
            11 -> {
                val holder = target as EventDispatcher
                val info = argument as VideoEventInfo
                val listener = holder.listener
                ListenerUtil.forward(listener.engine.eventHost, info)
            }
            12 -> {
                val holder = target as EventDispatcher
                val dimensions = argument as VideoDimensions
                val engine = holder.listener.engine
                // The dimensions are stored on the engine before the event is sent, so a listener
                // reading the engine during the event already sees the new value.
                engine.videoDimensions = dimensions
                engine.listeners.sendEvent(25, VideoDimensionsEvent(dimensions))
            }
            13 -> {
                val holder = target as EventDispatcher
                val format = argument as TrackFormat
                val engine = holder.listener.engine
                // The format is stored first, then an event stamped with the analytics' current
                // event time is reported.
                engine.videoFormat = format
                val analytics = engine.analytics
                analytics.sendEvent(analytics.currentEventTime(), 1017, IndexedEvent(23))
            }
            14 -> {
                val holder = target as EventDispatcher
                val stats = argument as DecoderStats
                // Locking the stats makes their latest values visible before they are reported.
                synchronized(stats) {}
                val engine = holder.listener.engine
                val analytics = engine.analytics
                // One event time, derived from the period currently being read, both stamps the
                // event and is carried inside the PairedEvent together with the stats.
                val eventTime = analytics.eventTimeFor(analytics.periodQueue.readingPeriodId as MediaPeriodKey)
                analytics.sendEvent(eventTime, 1020, PairedEvent(eventTime, stats, 22))
                // The stored format is cleared only after the stats have been reported.
                engine.videoFormat = null
            }
            15 -> {
                val plugin = target as io.flutter.plugins.firebase.auth.d_2
                val source = argument as TaskCompletionSource<Any?>
                try {
                    // If c throws, the shared Z is not cleared and the source fails with that
                    // exception.
                    plugin.c()
                    io.flutter.plugins.firebase.auth.d_2.Z.clear()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            16 -> {
                val app = target as r_2
                val resp = argument as s_2
                try {
                    // Tasks.await blocks until the task finishes. A failed task surfaces as an
                    // exception here and is answered through ErrorReplies instead of c.
                    Tasks.await(g.a(app).a())
                    resp.c(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(resp, e)
                }
            }
            17 -> {
                val app = target as r_2
                val resp = argument as s_2
                try {
                    val provider: ClientProvider = g.a(app).k
                    // Configuration, the terminated check and the enqueue all happen under the
                    // provider's lock. The wait below runs after that lock is released, so other
                    // callers locking the provider are not held up while the operation runs.
                    val task = synchronized(provider) {
                        provider.ensureConfigured()
                        val core = provider.client as CoreClient
                        core.verifyNotTerminated()
                        core.asyncQueue.enqueue(CoreOperation(core, 2))
                    }
                    Tasks.await(task)
                    resp.c(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(resp, e)
                }
            }
            18 -> {
                val enabled = target as Boolean
                val resp = argument as s_2
                try {
                    // true selects DEBUG logging; false selects WARN.
                    if (enabled) Logger.level = LogLevel.DEBUG
                    else Logger.level = LogLevel.WARN
                    resp.c(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(resp, e)
                }
            }
            19 -> {
                val plugin = target as g
                val source = argument as TaskCompletionSource<Any?>
                try {
                    val map = g.Y
                    synchronized(map) {
                        // Iterate over a copy, since each instance is removed from the map below.
                        for (firestore in ArrayList(map.keys)) {
                            // Each instance is awaited in turn while the map's lock is held, so
                            // any other code synchronizing on the map waits until every instance
                            // has finished.
                            Tasks.await(firestore.j())
                            // The nested lock is on the same map and JVM monitors are reentrant,
                            // so this inner block does not deadlock.
                            synchronized(map) {
                                if (map[firestore] != null) {
                                    map.remove(firestore)
                                }
                            }
                        }
                    }
                    // f runs only after every instance has been awaited and removed. A failure in
                    // any await skips f and fails the source.
                    plugin.f()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            20 -> awaitIdle()
            21 -> {
                val app = target as r_2
                val resp = argument as s_2
                try {
                    Tasks.await(g.a(app).l())
                    resp.c(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(resp, e)
                }
            }
            22 -> terminateAndRemove()

            23 -> {
                val control = target as CameraControl
                val finish = argument as Completer
                // The synchronous config update returns an id. A future is built from
                // SessionUpdateWaiter with that id, and propagate copies that future's outcome
                // into finish.
                val sessionUpdateId = control.updateSessionConfigSync()
                FutureUtils.propagate(FutureAdapter.getFuture(SessionUpdateWaiter(control, sessionUpdateId)), finish)
            }
            24 -> {
                val dispatcher = target as CaptureResultDispatcher
                val result = argument as TotalCaptureResult
                // Listeners returning true are collected and removed only after the loop, so the
                // collection is not changed while it is iterated. For example, if only the second
                // of three listeners returns true, only that one is removed.
                val done = HashSet<CaptureResultListener>()
                val listeners = dispatcher.listeners
                for (listener in listeners) {
                    if (listener.onCaptureResult(result)) done.add(listener)
                }
                if (done.isNotEmpty()) listeners.removeAll(done)
            }
            25 -> {
                val controller = argument as CameraController
                val useCaseId = target as String
                controller.debugLog("Use case $useCaseId INACTIVE", null)
                val map = controller.attachState.attachments
                // Marking the entry inactive keeps it while it is still attached; it is dropped
                // only when it is both inactive and not attached. The capture session is updated
                // below even when the id was absent.
                if (map.containsKey(useCaseId)) {
                    val attachment = map[useCaseId] as UseCaseAttachment
                    attachment.active = false
                    if (!attachment.attached) map.remove(useCaseId)
                }
                controller.updateCaptureSession()
            }
            26 -> (target as SessionErrorHandler).onError(
                argument as CaptureSessionSetup,
                SessionErrorKind.SESSION_ERROR_SURFACE_NEEDS_RESET,
            )
            27 -> {

                (target as Surface).release()

                (argument as SurfaceTexture).release()
            }
            28 -> {
                val presenceSource = target as CameraPresenceSource
                val finish = argument as Completer
                try {
                    // Each camera id becomes its own single-element group with null as the second
                    // argument. For ids "0" and "1" the list holds two groups.
                    val ids = presenceSource.cameraManager.getCameraIdList()
                    val list = ArrayList<CameraIdGroup>(ids.size)
                    for (id in ids) {
                        list.add(CameraIdGroup(arrayListOf(id), null))
                    }
                    Log.d(
                        "Camera2PresenceSrc",
                        "[FetchData] Refreshed camera list: " + list.joinToString(),
                    )
                    // The presence source is updated before finish completes, so anyone waiting on
                    // finish sees the refreshed list already applied.
                    presenceSource.updateCameraList(list, null)
                    finish.set(list)
                } catch (e: CameraAccessFailure) {
                    Log.e(
                        "Camera2PresenceSrc",
                        "[FetchData] Failed to get camera list for refresh.",
                        e,
                    )
                    val err = CameraListFailure(e)
                    presenceSource.updateCameraList(null, err)
                    finish.setException(err)
                }
            }
            else -> {
                // Every selector outside 0 to 28, negative values included, lands in this branch.
                val node = target as ProcessingNode
                val writerState = argument as WriterState
                // The node is released and the active flag cleared before the writer is closed; a
                // null writer is skipped.
                node.release()
                writerState.active.set(false)
                writerState.writer?.close()
            }
        }
    }

    /**
     * Follows the same flow as branch 17 but enqueues CoreOperation with code 1. Under the
     * provider's lock it configures, checks that the client is not terminated and enqueues. It
     * then waits outside the lock and answers through c or ErrorReplies.
     */
    private fun awaitIdle() {
        val app = target as r_2
        val resp = argument as s_2
        try {
            val provider: ClientProvider = g.a(app).k
            val task = synchronized(provider) {
                provider.ensureConfigured()
                val core = provider.client as CoreClient
                core.verifyNotTerminated()
                core.asyncQueue.enqueue(CoreOperation(core, 1))
            }
            Tasks.await(task)
            resp.c(null)
        } catch (e: Exception) {
            ErrorReplies.sendError(resp, e)
        }
    }

    /**
     * Waits on the task from j of the instance for this app, then removes that instance from the
     * shared map under the map's lock before answering. If the wait fails, the map entry is kept
     * and an error is sent instead.
     */
    private fun terminateAndRemove() {
        val app = target as r_2
        val resp = argument as s_2
        try {
            val firestore = g.a(app)
            Tasks.await(firestore.j())
            val map = g.Y
            synchronized(map) {
                if (map[firestore] != null) {
                    map.remove(firestore)
                }
            }
            resp.c(null)
        } catch (e: Exception) {
            ErrorReplies.sendError(resp, e)
        }
    }
}
