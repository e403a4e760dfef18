/*
 * Wraps one deferred operation in a Runnable: a constructor records an integer kind and up to
 * three arguments, and run() switches on that kind, casts the slots back to the types the
 * operation expects and performs it on whatever thread executes the dispatcher. The operations
 * include Firestore document reads, writes, batched writes, index settings and bundle loading,
 * local-store mutation and named-query work, listener and event delivery, an auth call,
 * audio-track release, emoji font loading and a camera surface notification. Each kind has a fixed
 * slot layout that nothing checks except the casts, so a kind built with arguments of the wrong
 * types fails with a ClassCastException inside run(). Many Firestore cases block on Tasks.await
 * and pass failures to ErrorReporter instead of letting them escape.
 */
package app.tasks2

import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import android.view.Surface
import audio.AudioReleaser
import authcallbacks.AuthCallback
import authresults.AuthResults
import bundle.BundleLoader
import bundle.BundleMetadata
import bundle.BundleReader
import bundle.NamedQueryBundle
import camera.SurfaceListener
import channel.TaskElement
import channel.TaskHolder
import channel.TaskState
import channel.WriterHolder
import collect.DocumentSetNative
import collect.ViewDocuments
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.SetOptions
import convert.ConverterUtils
import core.AsyncListener
import core.CallableTask
import core.ContinuationListener
import core.LocalStore
import core.LocalStoreTask
import core.NamedQueryResult
import core.QueryTargetData
import core.WriteMutationsTask
import decorators.BackendDecorator
import emoji.EmojiLoader
import emojicompat.EmojiLoadCallback
import errors.ErrorReporter
import events.EventContext
import events.EventRecord
import fonts.FontProvider
import futures.ResultCallback
import holder.NamedQueryHolder
import intents.IntentReceiver
import io.flutter.plugins.firebase.firestore.g
import listener.ListenerSession
import listeners.ViewListener
import local.ListenSource
import local.ListenTarget
import local.ListenTargetState
import local.LocalWriteResult
import local.QueryEngine
import model.DocumentKey
import monitor.RequestMonitor
import mutation.DeleteMutation
import mutation.MutationInput
import mutation.PatchMutation
import mutation.Precondition
import playback.ReleaseListener
import provider.LockedIndexManager
import requests.RequestToken
import runner.EmojiCallback
import runnables.ListenerRunnable
import session.ClientSession
import session.SaveBundleTask
import session.SessionEvent
import state.RequestListener
import state.ViewState
import store.EventStore
import subscription.Subscription
import time.AppContext
import time.TimestampInstant
import transport.EventDispatcherHolder
import util.DebugLog
import view.LocalViewChanges
import view.ViewHost
import app.bridge.EventDispatcher
import work.NamedQueryTask
import app.bridge.WriteBatchBuilder
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runs one of several deferred operations; [kind] selects the operation and the
 * three argument slots carry its inputs.
 */
class TaskDispatcher : Runnable {

    /**
     * Selects the branch of run(): 0 to 28 are matched explicitly, and any other value, including
     * 29 from the four-argument constructor, falls to the else branch.
     */
    val kind: Int
    /**
     * The slots are read only in run() and the private helpers it calls, and each kind reads them
     * with its own casts.
     */
    val firstArg: Any?
    val secondArg: Any?
    val thirdArg: Any?
    private var scheduleCallback: io.flutter.plugins.firebase.firestore.p_2? = null

    /**
     * Builds kind 8, which subscribes the session's client to the subscription and passes the
     * outcome to the callback.
     */
    constructor(
        first: ClientSession,
        second: Subscription,
        third: ResultCallback
    ) {
        this.kind = 8
        this.firstArg = first
        this.secondArg = second
        this.thirdArg = third
    }

    /**
     * Builds kind 11, the unsubscribe counterpart of kind 8, for a ListenerSession.
     */
    constructor(
        first: ListenerSession,
        second: Subscription,
        third: ResultCallback
    ) {
        this.kind = 11
        this.firstArg = first
        this.secondArg = second
        this.thirdArg = third
    }

    /**
     * General form, in which the caller chooses the kind and the slots are stored in the order
     * given.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.firstArg = first
        this.secondArg = second
        this.thirdArg = third
    }

    // The list is stored in the third slot and the last object in the second.
    constructor(first: Any?, second: List<*>, third: Any?, kind: Int) {
        // A call whose second argument has the static type List resolves to this overload and not
        // to the Any? one, because Kotlin picks the more specific signature. The list therefore
        // lands in thirdArg. Kinds 0, 3 and 23 read their list from the third slot and their other
        // object from the second, which matches this layout.
        this.kind = kind
        this.firstArg = first
        this.thirdArg = second
        this.secondArg = third
    }

    /**
     * Only this constructor sets scheduleCallback. Every other constructor leaves it null, so the
     * safe calls in the else branch of run() do nothing for them.
     */
    constructor(
        first: EventDispatcherHolder,
        second: EventRecord,
        extra: io.flutter.plugins.firebase.firestore.p_2,
        third: EventContext
    ) {
        // Kind 29 reaches the else branch of run(), which tells the extra argument how scheduling
        // went.
        this.kind = 29
        // The fourth parameter goes into scheduleCallback and not into a slot, so thirdArg still
        // holds the EventContext.
        this.firstArg = first
        this.secondArg = second
        this.thirdArg = third
        this.scheduleCallback = extra
    }

    /**
     * Handles kind 24. It creates the index manager on first use and then applies one of three
     * index settings to it. Nothing here is wrapped in try/catch, so an exception leaves run() and
     * does not reach the result holder.
     */
    private fun applyIndexManagerRequest() {
        val app = firstArg as io.flutter.plugins.firebase.firestore.r_2
        val setting = secondArg as io.flutter.plugins.firebase.firestore.u_2
        val result = thirdArg as io.flutter.plugins.firebase.auth.s_2

        // g.a turns the app argument into the instance whose fields k, m and j are read below.
        val firestore = g.a(app)
        val indexManagerLock = firestore.k
        // This is called before the index manager field is read or set, and it is called again on
        // each lock inside the synchronized blocks.
        indexManagerLock.checkPreconditionAndSetHandlerInternal()

        // A cached manager is reused, so creation happens at most once for each instance returned
        // by g.a.
        var manager = firestore.m
        if (manager == null) {
            val settings = firestore.j
            val cacheSettings = settings.e
            // Explicit cache settings decide by their type: a PersistentCacheSettings value
            // enables persistence and any other type disables it.
            val persistenceEnabled = if (cacheSettings != null) {
                cacheSettings is PersistentCacheSettings
            } else {
                settings.c
            }
            // Without explicit cache settings, settings.c alone decides whether a manager is
            // created.
            if (persistenceEnabled || cacheSettings is PersistentCacheSettings) {
                // The new holder takes the same lock object as the instance, and the lock is cast
                // to LockedIndexManager whenever a setting is applied.
                val indexManager = NamedQueryHolder(19, false)
                indexManager.lock = indexManagerLock
                firestore.m = indexManager
                manager = indexManager
            }
        }

        if (manager != null) {
            when (setting) {
                // Every branch synchronizes on the lock and rechecks its precondition before it
                // touches the LocalStore, so two dispatchers cannot change the store's index state
                // at the same time.
                io.flutter.plugins.firebase.firestore.u_2.DELETE_ALL_INDEXES -> {
                    val lockObj = manager.lock as LockedIndexManager
                    synchronized(lockObj) {
                        lockObj.checkPreconditionAndSetHandlerInternal()
                        val store = lockObj.store as LocalStore
                        store.deleteAllFieldIndexes()
                        // After all field indexes are deleted, a LocalStoreTask with selector 3 is
                        // queued on the store's queue while the lock is still held.
                        store.queue.enqueue(LocalStoreTask(store, 3))
                    }
                }
                io.flutter.plugins.firebase.firestore.u_2.ENABLE_INDEX_AUTO_CREATION -> {
                    val lockObj = manager.lock as LockedIndexManager
                    synchronized(lockObj) {
                        lockObj.checkPreconditionAndSetHandlerInternal()
                        val store = lockObj.store as LocalStore
                        store.setIndexAutoCreationEnabled(true)
                    }
                }
                io.flutter.plugins.firebase.firestore.u_2.DISABLE_INDEX_AUTO_CREATION -> {
                    val lockObj = manager.lock as LockedIndexManager
                    synchronized(lockObj) {
                        lockObj.checkPreconditionAndSetHandlerInternal()
                        val store = lockObj.store as LocalStore
                        store.setIndexAutoCreationEnabled(false)
                    }
                }
                else -> {}
            }
        } else {
            // This is reached when no manager was cached and persistence is not enabled. The
            // requested setting is then dropped.
            Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
        }

        // Reached on every path, including when no manager exists or the setting matched none of
        // the three branches.
        result.c(null)
    }

    /**
     * Handles kind 25. It turns the request's map into Firestore field paths and sends them as a
     * single update call, waiting for the result.
     */
    private fun updateDocument() {
        val app = firstArg as io.flutter.plugins.firebase.firestore.r_2
        val request = secondArg as io.flutter.plugins.firebase.firestore.n_2
        val resultHolder = thirdArg as io.flutter.plugins.firebase.auth.s_2

        try {
            // request.a is used as the document path, and request.b holds the update map.
            val document = g.a(app).document(request.a)
            val data = request.b
            // A null map makes this throw NullPointerException, which the catch below passes to
            // ErrorReporter.
            Objects.requireNonNull(data)
            val map = data as Map<*, *>
            // Keys are normalized into FieldPath. If a String key and a FieldPath key name the
            // same path, the entry processed later overwrites the earlier one.
            val updates = HashMap<FieldPath, Any?>()
            for (key in map.keys) {
                // A dotted String becomes a nested path: "a.b" yields segments a and b, so it
                // updates field b inside map a.
                if (key is String) {
                    updates[FieldPath.fromDotSeparatedPath(key)] = map[key]
                    continue
                }
                // Any key that is neither a String nor a FieldPath aborts the whole update. No
                // partial update is sent.
                if (key !is FieldPath) {
                    throw IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
                }
                updates[key] = map[key]
            }
            // The first field/value pair is passed separately, the rest as alternating varargs.
            val firstPath = updates.keys.iterator().next()
            // An empty map has no first key, so iterator().next() above throws
            // NoSuchElementException, which the catch reports. The first key depends on HashMap
            // iteration order.
            val firstValue = updates[firstPath]
            val rest = ArrayList<Any?>()
            // Example: {"x": 1, "y.z": 2}, with x iterated first, gives firstPath x, firstValue 1
            // and rest [y.z, 2].
            for (path in updates.keys) {
                if (path == firstPath) {
                    continue
                }
                rest.add(path)
                rest.add(updates[path])
            }
            // Tasks.await blocks until the update task finishes. It throws IllegalStateException
            // if called on the main thread, so this dispatcher must run on a background thread.
            resultHolder.c(Tasks.await(document.update(firstPath, firstValue, *rest.toTypedArray())))
        } catch (e: Exception) {
            // Failed tasks, bad keys and null data all end here, so no exception leaves run() from
            // this method.
            ErrorReporter.reportError(resultHolder, e)
        }
    }

    /**
     * Handles kind 27. It resolves a font provider for the emoji loader's context and starts an
     * asynchronous load with a callback that holds both the emoji callback and the executor.
     */
    private fun loadEmojiFont() {
        val emojiLoader = firstArg as EmojiLoader
        val callback = secondArg as EmojiCallback
        val executor = thirdArg as ThreadPoolExecutor

        try {
            val provider = FontProvider.create(emojiLoader.context)
            // A device without a provider throws here. The Throwable handler then reports the
            // error and shuts down the executor.
            if (provider == null) {
                throw RuntimeException("EmojiCompat font provider not available on this device.")
            }
            val fontLoader = provider.loader
            synchronized(fontLoader.lock) {
                // The executor is stored under the loader's lock before loading starts.
                fontLoader.executor = executor
            }
            // On success the executor stays running and passes into EmojiLoadCallback, so this
            // method does not shut it down.
            provider.loader.load(EmojiLoadCallback(callback, executor))
        } catch (throwable: Throwable) {
            // Any Throwable, including Errors, is delivered to callback.fail, and the executor is
            // shut down so it does not stay idle after a failed start.
            callback.fail(throwable)
            executor.shutdown()
        }
    }

    /**
     * The slots are copied into locals once. Each branch then casts them to its own types, and a
     * mismatch throws ClassCastException, or NullPointerException when a null is cast to a
     * non-null type.
     */
    override fun run() {
        val first = firstArg
        val second = secondArg
        val third = thirdArg

        when (kind) {
            // Delivers either an error or a value to a listener entry.
            0 -> {
                val error = first as Throwable?
                val entry = second as ListenerHolder
                // The non-null cast runs before the error check, so the third slot must hold a
                // list even when an error is delivered.
                val snapshot = third as List<*>

                // A non-null error takes precedence, and the snapshot is ignored in that case.
                if (error != null) {
                    entry.listener.onError(error)
                } else {
                    entry.listener.onValue(snapshot)
                }
            }
            // Finds the first entry whose key equals the id and passes the observer to its live
            // data's j. A missing entry does nothing.
            1 -> {
                val handlers = first as ArrayList<ListenerEntry>
                val observer = second as androidx.lifecycle.E_2
                val id = third as String
                try {
                    val match = handlers.firstOrNull { entry -> entry.key() == id }
                    // An IllegalArgumentException thrown during the lookup or the call is
                    // swallowed, so this kind never fails outward for that exception.
                    match?.liveData()?.j(observer)
                } catch (e: IllegalArgumentException) {
                    // ignore
                }
            }
            // Forwards a value and an optional error to an AsyncListener together in one onEvent
            // call.
            2 -> {
                val holder = first as AsyncListener
                val value = second
                // When the holder is muted, the event is dropped without notice.
                val error = third as FirebaseFirestoreException?
                if (!holder.muted) {
                    holder.listener.onEvent(value, error)
                }
            }
            // Writes a batch of mutations to the local store and records the completion source
            // under the new batch id for the current user.
            3 -> {
                val store = first as LocalStore
                val mutations = third as List<MutationInput>
                val source = second as TaskCompletionSource<Any>

                // The trace call runs on the state before the query engine is read.
                val state = store.state.apply { trace("writeMutations") }
                val queryEngine = state.queryEngine
                val timestamp = TimestampInstant(Date())
                // The keys are deduplicated: three mutations on two documents yield a set of two
                // keys, and all three mutations still go to the task.
                val keys = HashSet<DocumentKey>()
                for (m in mutations) {
                    keys.add(m.key)
                }

                // The write runs through the engine's runner under the label "Locally write
                // mutations", and the runner returns a LocalWriteResult that carries the batch id
                // and the changes.
                val batchResult = queryEngine.runner.run(
                    "Locally write mutations",
                    WriteMutationsTask(queryEngine, keys, mutations, timestamp)
                ) as LocalWriteResult
                val id = batchResult.batchId

                // pendingWrites is keyed first by user and then by batch id. The same batch id
                // under two users therefore maps to two separate sources.
                val pending = state.pendingWrites
                val userMap = pending.getOrPut(state.currentUser) { HashMap() }
                userMap[id] = source

                // Local changes are emitted without waiting for the source, and the write queue is
                // flushed after the source has been registered.
                state.emitChanges(batchResult.changes, null)
                state.writeQueue.flush()
            }
            // Looks up a named query in the local store and turns it into a NamedQueryResult, or
            // null when no bundle holds that name.
            4 -> {
                val store = first as LocalStore
                val namedQuery = second as String
                val resultHolder = third as TaskCompletionSource<NamedQueryResult?>

                // The lookup runs through the runner as a NamedQueryTask with selector 11.
                val queryEngine = store.queryEngine
                val bundle = queryEngine.runner.run(
                    "Get named query", NamedQueryTask(11, queryEngine, namedQuery)
                ) as NamedQueryBundle?

                val result = if (bundle != null) {
                    // The target supplies path, collection group, filters, ordering, limit and
                    // bounds, while the read time comes from the bundled query itself.
                    val bundledQuery = bundle.query
                    val internalQuery = bundledQuery.target
                    NamedQueryResult(
                        internalQuery.path,
                        internalQuery.collectionGroup,
                        internalQuery.filters,
                        internalQuery.orderBy,
                        internalQuery.limit,
                        bundledQuery.readTime,
                        internalQuery.startAt,
                        internalQuery.endAt
                    )
                } else {
                    null
                }

                // An unknown name completes the source with null and not with an exception.
                resultHolder.setResult(result)
            }
            // Loads a bundle from a reader into the local store and reports progress to the
            // LoadBundleTask. The stream is closed afterwards whatever happens.
            5 -> {
                val store = first as LocalStore
                val reader = second as BundleReader
                val stream = reader.stream
                val progress = third as LoadBundleTask

                val state = store.state
                val queryEngine = state.queryEngine
                val executor = queryEngine.runner

                // The inner try turns every load failure into a FirebaseFirestoreException with
                // code INVALID_ARGUMENT, and the outer try closes the stream.
                try {
                    try {
                        // A reader that has not yet yielded metadata must produce it as its first
                        // element.
                        var metadata = reader.metadata
                        if (metadata == null) {
                            val first = reader.nextElement()
                            if (first !is BundleMetadata) {
                                // After the reader is marked as failed, the NullPointerException
                                // thrown next reaches the inner catch and becomes the
                                // INVALID_ARGUMENT exception.
                                reader.fail("Expected first element in bundle to be a metadata object")
                                throw NullPointerException()
                            } else {
                                metadata = first
                                reader.metadata = metadata
                                // The byte count restarts at zero once the metadata has been read,
                                // so the deltas passed to the loader cover only the elements after
                                // it.
                                reader.bytesRead = 0L
                            }
                        }
                        // If the store already holds this bundle or a newer one, no element is
                        // read and a finished SUCCESS progress is built with done counts equal to
                        // the totals.
                        if (executor.run(
                                "Has newer bundle", NamedQueryTask(10, queryEngine, metadata)
                            ) as Boolean
                        ) {
                            progress.b(
                                LoadBundleTaskProgress(
                                    metadata.documentCount, metadata.documentCount,
                                    metadata.totalBytes, metadata.totalBytes, null,
                                    LoadBundleTaskProgress.TaskState.SUCCESS
                                )
                            )
                        } else {
                            // The initial RUNNING progress starts at 0 documents and 0 bytes out
                            // of the totals in the metadata.
                            progress.c(
                                LoadBundleTaskProgress(
                                    0, metadata.documentCount, 0, metadata.totalBytes,
                                    null, LoadBundleTaskProgress.TaskState.RUNNING
                                )
                            )
                            // The loader collects the documents and works out progress for each
                            // element, and its changes are emitted once after the loop.
                            val loader = BundleLoader(queryEngine, metadata)
                            // Holds the byte count seen after the previous element, so each
                            // element's size is the difference between two counts.
                            var lastBytes = 0L
                            while (true) {
                                // The metadata is checked again on each pass, so a reader that has
                                // none at this point must still yield metadata before the next
                                // element.
                                if (reader.metadata == null) {
                                    val first = reader.nextElement()
                                    if (first !is BundleMetadata) {
                                        reader.fail("Expected first element in bundle to be a metadata object")
                                        throw NullPointerException()
                                    } else {
                                        reader.metadata = first
                                        reader.bytesRead = 0L
                                    }
                                }

                                val element = reader.nextElement()
                                // A null element marks the end of the bundle and is the only
                                // normal way out of the loop.
                                if (element == null) {
                                    break
                                }

                                val currentBytes = reader.bytesRead
                                // Example: if bytesRead goes 0, 120, 300, the loader receives 120
                                // and then 180.
                                val loadBundle = loader.addElement(element, currentBytes - lastBytes)
                                // The loader returns null for elements that do not produce a
                                // progress update, and those are not forwarded.
                                if (loadBundle != null) {
                                    progress.c(loadBundle)
                                }
                                lastBytes = currentBytes
                            }

                            // The changes are emitted only after every element has been read, so a
                            // failure in the middle emits nothing.
                            state.emitChanges(loader.changes(), null)
                            // The bundle metadata is saved through the runner as a SaveBundleTask
                            // with selector 6 before the final SUCCESS progress.
                            executor.execute(
                                "Save bundle",
                                SaveBundleTask(6, queryEngine, metadata)
                            )
                            progress.b(
                                LoadBundleTaskProgress(
                                    metadata.documentCount, metadata.documentCount,
                                    metadata.totalBytes, metadata.totalBytes, null,
                                    LoadBundleTaskProgress.TaskState.SUCCESS
                                )
                            )
                        }
                    } catch (e: Exception) {
                        // The original exception is logged and kept as the cause of the exception
                        // set on the task.
                        DebugLog.debug("Firestore", "Loading bundle failed : %s", e)
                        progress.setException(
                            FirebaseFirestoreException(
                                "Bundle failed to load",
                                FirebaseFirestoreException.Code.INVALID_ARGUMENT, e
                            )
                        )
                    }
                } finally {
                    // An IOException from closing is only logged. It does not replace the result
                    // or the exception already set on the task.
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        DebugLog.debug("SyncEngine", "Exception while closing bundle", e)
                    }
                }
            }
            // Pushes a new document set into a view's state and then updates that state from the
            // view's current snapshot.
            6 -> {
                val changes = first as LocalViewChanges
                val documents = second as ViewDocuments
                val lastItem = third as ViewListener

                val store = changes.store
                val documentSet = documents.documents()
                val state = store.state
                val view = store.view

                // The value is replaced even when the set is empty.
                state.value = DocumentSetNative.of(documentSet)
                // The first document and the last item are updated only when the set has
                // documents, so an empty set keeps the earlier values.
                if (!documentSet.isEmpty()) {
                    state.first = documentSet[0]
                    state.last = lastItem
                }
                // The current view state is created once, from the first non-null pass, and reused
                // on every later run.
                if (state.current == null) {
                    state.current = ViewState.of(
                        view,
                        state.value,
                        state.first,
                        state.lock
                    )
                }
                state.update((view as ViewHost).snapshot())
            }
            // Runs one of two runnables depending on whether the session is active, so exactly one
            // of them runs each time.
            7 -> {
                val session = first as ClientSession
                val onActive = second as Runnable
                val onInactive = third as Runnable

                if (session.active) {
                    onActive.run()
                } else {
                    onInactive.run()
                }
            }
            // Subscribes through the session's client and passes success or the exception to the
            // callback.
            8 -> {
                val session = first as ClientSession
                val subscription = second as Subscription
                val callback = third as ResultCallback

                // Only RuntimeExceptions reach callback.fail, and any other Throwable propagates
                // out of run().
                try {
                    session.client.subscribe(subscription)
                    callback.success(null)
                } catch (e: RuntimeException) {
                    callback.fail(e)
                }
            }
            // Hands the event and the map entry to the dispatcher unchanged.
            9 -> {
                val dispatcher = first as EventDispatcher
                val event = second as SessionEvent
                val entry = third as Map.Entry<*, *>

                dispatcher.dispatch(event, entry)
            }
            // Gives a new listen target the next id from the query engine's generator and queues
            // it.
            10 -> {
                val queryEngine = first as QueryEngine
                val targetState = second as ListenTargetState
                val targetData = third as QueryTargetData

                val idGenerator = queryEngine.idGenerator
                // Ids advance by two: if next is 4, this target gets 4 and the generator moves to
                // 6.
                val targetId = idGenerator.next
                idGenerator.next = targetId + 2

                targetState.id = targetId
                // The target records the runner's current sequence number at the time it is
                // created, with ListenSource.LISTEN.
                val target = ListenTarget(
                    targetData, targetId, queryEngine.runner.delegate().currentSequenceNumber(), ListenSource.LISTEN
                )
                targetState.target = target

                // The id and the target are stored on the state before the target is queued, so
                // they are already set when the queue holds the target.
                queryEngine.queue.enqueue(target)
            }
            // Works like kind 8, but unsubscribes a ListenerSession's client.
            11 -> {
                val session = first as ListenerSession
                val subscription = second as Subscription
                val callback = third as ResultCallback

                try {
                    session.client.unsubscribe(subscription)
                    callback.success(null)
                } catch (e: RuntimeException) {
                    callback.fail(e)
                }
            }
            // Runs one of two runnables depending on the session flag.
            12 -> {
                val session = first as ListenerSession
                val ifFlagged = second as Runnable
                val otherwise = third as Runnable

                if (session.flag) {
                    ifFlagged.run()
                } else {
                    otherwise.run()
                }
            }
            // Flushes and releases an audio track, then notifies the listener and lowers the
            // shared count of pending releases.
            13 -> {
                val track = first as AudioTrack
                val handler = second as Handler
                val listener = third as ReleaseListener

                // flush comes before release, because a released track cannot be used afterwards.
                try {
                    track.flush()
                    track.release()
                } finally {
                    // The finally block notifies the listener and lowers the count even if flush
                    // or release throws. The post is skipped when the handler's thread has ended.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ListenerRunnable(listener, 27))
                    }
                    // The shared count is changed only under AudioReleaser.lock. The release that
                    // brings it to zero shuts down and clears the shared executor: with two
                    // pending releases, the first leaves 1 and the second leaves 0.
                    synchronized(AudioReleaser.lock) {
                        AudioReleaser.count--
                        if (AudioReleaser.count == 0) {
                            AudioReleaser.executor?.shutdown()
                            AudioReleaser.executor = null
                        }
                    }
                }
            }
            // Calls a CallableTask and links the Task it returns to the completion source through
            // a continuation on the given executor.
            14 -> {
                val callable = first as CallableTask
                val executor = second as Executor
                val resultSource = third as TaskCompletionSource<Any>

                // The result of call() is cast to Task, and the ContinuationListener receives the
                // task's outcome on the executor.
                try {
                    (callable.call() as Task<Any>)
                        .continueWith(executor, ContinuationListener(resultSource))
                } catch (e: Exception) {
                    // Exceptions thrown by call() itself, including a failed cast, go straight to
                    // the source.
                    resultSource.setException(e)
                } catch (e2: Throwable) {
                    // Throwables that are not Exceptions are wrapped, because setException accepts
                    // only an Exception.
                    resultSource.setException(
                        IllegalStateException("Unhandled throwable in callTask.", e2)
                    )
                }
            }
            // Stores a name and an element's payload in the owner's task state, then refreshes its
            // view.
            15 -> {
                val holder = first as TaskHolder
                val name = second as String
                val element = third as TaskElement

                val state = holder.owner.state as TaskState
                val view = state.view
                // The name is set even when the element has no payload.
                state.name = name

                val data = element.payload()
                // A payload is stored in the registry under the element's index, replacing any
                // entry at that index, and the view is marked dirty.
                if (data != null) {
                    val registry = view.registry
                    val index = element.index()
                    registry.entries.byId.put(index, data)
                    view.dirty = true
                }
                // The view is refreshed on both paths.
                view.refresh()
            }
            // Writes a byte array to the writer's output. Any failure is swallowed, so the caller
            // cannot tell that the write did not happen.
            16 -> {
                val writer = first as WriterHolder
                val payload = second as ByteArray

                try {
                    (writer.output as OutputStream).write(payload)
                } catch (e: Exception) {
                    // ignore
                }
            }
            // Passes the intent to the receiver and then completes the source with null.
            17 -> {
                val receiver = first as IntentReceiver
                val intent = second as Intent
                val source = third as TaskCompletionSource<Void>

                try {
                    receiver.handle(intent)
                } finally {
                    // The result is set in finally, so the source completes even when handle
                    // throws. The exception still leaves run() after that.
                    source.setResult(null)
                }
            }
            // Runs a blocking auth call for the current user and sends either the converted result
            // or an error to the response.
            18 -> {
                val request = first as io.flutter.plugins.firebase.auth.n_2
                val response = second as AuthCallback
                val shouldRespond = third as Boolean

                // With no current user for the request, the auth call is skipped and only the
                // not-logged-in error is sent.
                val currentUser = NamedQueryHolder.currentUser(request)
                if (currentUser == null) {
                    response.error(ErrorReporter.notLoggedIn())
                } else {
                    // The auth instance is chosen by the user's app name. The Boolean from the
                    // third slot is passed on as the second argument of i.
                    try {
                        val result = Tasks.await(
                            FirebaseAuth.getInstance(AppContext.get(currentUser.appName))
                                .i(currentUser, shouldRespond)
                        )
                        response.success(AuthResults.of(result))
                    } catch (e: Exception) {
                        response.error(ErrorReporter.of(e))
                    }
                }
            }
            // Waits for an index configuration string to be applied and reports any failure
            // through ErrorReporter.
            19 -> {
                val app = first as io.flutter.plugins.firebase.firestore.r_2
                val indexConfiguration = second as String
                val resultHolder = third as io.flutter.plugins.firebase.auth.s_2

                try {
                    Tasks.await(g.a(app).i(indexConfiguration))
                    resultHolder.c(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(resultHolder, e)
                }
            }
            // Deletes the document at request.a and waits for the task to finish.
            20 -> {
                val app = first as io.flutter.plugins.firebase.firestore.r_2
                val request = second as io.flutter.plugins.firebase.firestore.n_2
                val resultHolder = third as io.flutter.plugins.firebase.auth.s_2

                try {
                    val task = g.a(app).document(request.a).delete()
                    resultHolder.c(Tasks.await(task))
                } catch (e: Exception) {
                    ErrorReporter.reportError(resultHolder, e)
                }
            }
            // Sets a document from request.b, using options chosen from request.c.
            21 -> {
                val app = first as io.flutter.plugins.firebase.firestore.r_2
                val request = second as io.flutter.plugins.firebase.firestore.n_2
                val resultHolder = third as io.flutter.plugins.firebase.auth.s_2

                try {
                    val firestore = g.a(app)
                    val document = firestore.document(request.a)
                    val rawData = request.b
                    Objects.requireNonNull(rawData)
                    val data = rawData as Map<*, *>
                    // A merge flag that is null counts as false.
                    val merge = request.c.a

                    // A true merge flag takes precedence over a field list. A field list applies
                    // only when merge is not true, and with neither present the third option is
                    // used.
                    val task: Task<Void> = if (merge != null && merge) {
                        document.set(data, SetOptions.d)
                    } else {
                        val fields = request.c.b
                        if (fields != null) {
                            document.set(data, SetOptions.a(ConverterUtils.toList(fields)))
                        } else {
                            document.set(data, SetOptions.c)
                        }
                    }

                    val awaited = Tasks.await(task)
                    resultHolder.c(awaited)
                } catch (e: Exception) {
                    ErrorReporter.reportError(resultHolder, e)
                }
            }
            // Fetches one document and converts the snapshot to a map.
            22 -> {
                // The slot order here is the reverse of kinds 19 to 21: the request is in the
                // first slot and the app in the second.
                val request = first as io.flutter.plugins.firebase.firestore.n_2
                val app = second as io.flutter.plugins.firebase.firestore.r_2
                val result = third as io.flutter.plugins.firebase.auth.s_2

                try {
                    // request.d supplies the get options and request.e supplies the
                    // server-timestamp behaviour used in the conversion.
                    val options = ConverterUtils.readOptions(request.d)
                    val snapshot = Tasks.await(
                        g.a(app)
                            .document(request.a)
                            .get(options)
                    )
                    result.c(
                        ConverterUtils.toMap(
                            snapshot,
                            ConverterUtils.serverTimestamps(request.e)
                        )
                    )
                } catch (e: Exception) {
                    ErrorReporter.reportError(result, e)
                }
            }
            // Builds one write batch from a list of writes and commits it as a whole.
            23 -> {
                val app = first as io.flutter.plugins.firebase.firestore.r_2
                // The list is in the third slot and the result holder in the second, which is the
                // layout the List constructor produces.
                val writes = third as List<io.flutter.plugins.firebase.firestore.D_2>
                val resultHolder = second as io.flutter.plugins.firebase.auth.s_2

                try {
                    val firestore = g.a(app)
                    // The precondition check runs once, before the builder is set up.
                    firestore.k.checkPreconditionAndSetHandlerInternal()
                    // The builder starts with an empty mutation list, is marked as not committed
                    // and holds the same instance that the loop uses.
                    val writeBatchBuilder = WriteBatchBuilder()
                    writeBatchBuilder.mutations = ArrayList<Any?>()
                    writeBatchBuilder.committed = false
                    writeBatchBuilder.firestore = firestore

                    val ops = writeBatchBuilder.mutations as ArrayList<Any?>
                    val firestoreHandle = writeBatchBuilder.firestore as FirebaseFirestore
                    // Writes are applied in list order. An exception on any entry skips the
                    // commit, so none of the writes is sent.
                    for (change in writes) {
                        // A missing type or path throws NullPointerException, which the catch
                        // below reports.
                        val writeType = change.a ?: throw NullPointerException()
                        val documentPath = change.b ?: throw NullPointerException()
                        val data = change.c
                        val doc = firestore.document(documentPath)
                        val documentKey = doc.a
                        // A type other than the three listed is skipped without any error.
                        when (writeType) {
                            // Deletes carry Precondition.NONE, so they apply whether or not the
                            // document exists.
                            io.flutter.plugins.firebase.firestore.F_2.DELETE_TYPE -> {
                                firestoreHandle.k(doc)
                                writeBatchBuilder.checkNotCommitted()
                                ops.add(DeleteMutation(documentKey, Precondition.NONE))
                            }
                            // Updates require data and use Precondition.of(true), so the patch
                            // applies only to a document that exists.
                            io.flutter.plugins.firebase.firestore.F_2.UPDATE -> {
                                Objects.requireNonNull(data)
                                // The parsed update supplies the data, the field mask and the
                                // transforms for the patch.
                                val update = firestoreHandle.h.y(data as Map<*, *>)
                                firestoreHandle.k(doc)
                                writeBatchBuilder.checkNotCommitted()
                                // checkNotCommitted runs before each add, so the builder rejects a
                                // mutation added after the commit.
                                val precondition = Precondition.of(true)
                                ops.add(
                                    PatchMutation(
                                        documentKey, update.data, update.mask,
                                        precondition, update.transforms
                                    )
                                )
                            }
                            // Sets choose their options the same way as kind 21: merge first, then
                            // a field list, then the default.
                            io.flutter.plugins.firebase.firestore.F_2.SET -> {
                                // A set without an options object fails the batch before anything
                                // is committed.
                                val options = change.d
                                    ?: throw NullPointerException()
                                val merge = options.a
                                if (merge != null && merge) {
                                    Objects.requireNonNull(data)
                                    writeBatchBuilder.set(doc, data as Map<*, *>, SetOptions.d)
                                } else {
                                    val fields = options.b
                                    if (fields != null) {
                                        val fieldPaths = ConverterUtils.toList(fields)
                                        Objects.requireNonNull(data)
                                        val fieldMask = SetOptions.a(fieldPaths)
                                        writeBatchBuilder.set(doc, data as Map<*, *>, fieldMask)
                                    } else {
                                        Objects.requireNonNull(data)
                                        writeBatchBuilder.set(doc, data as Map<*, *>, SetOptions.c)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }

                    // One await covers the whole batch, so the result holder gets a single reply
                    // for all the writes.
                    Tasks.await(writeBatchBuilder.commit())
                    resultHolder.c(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(resultHolder, e)
                }
            }
            // Delegates to applyIndexManagerRequest, which reads the slots itself.
            24 -> {
                applyIndexManagerRequest()
            }
            // Delegates to updateDocument, which reads the same app, request and holder layout as
            // kinds 19 to 21.
            25 -> {
                updateDocument()
            }
            // Forwards the camera session and the prepared surface to the listener's callback.
            26 -> {
                val listener = first as SurfaceListener
                val session = second as CameraCaptureSession
                val surface = third as Surface

                listener.callback.onSurfacePrepared(session, surface)
            }
            // Delegates to loadEmojiFont, which reads the loader, callback and executor from the
            // slots.
            27 -> {
                loadEmojiFont()
            }
            // Logs that a request finished and removes its token from the monitor.
            28 -> {
                val monitor = first as RequestMonitor
                val listener = second as RequestListener
                val token = third as RequestToken

                Log.d("RequestMonitor", "RequestListener $listener done $monitor")
                // Removing a token that is not present does nothing, so running this twice has no
                // further effect.
                monitor.tokens.remove(token)
            }
            else -> {
                // Reached by kind 29 and by any other kind without its own branch. Only the
                // four-argument constructor sets scheduleCallback, so for other constructors the
                // callback calls below are skipped.
                val holder = first as EventDispatcherHolder
                val record = second as EventRecord

                // The record names its backend, and that name selects the factory from the
                // holder's registry.
                val backend = record.backend
                val context = third as EventContext

                // The logger is shared by all holders, and both the unregistered-backend case and
                // caught exceptions write warnings to it.
                val logger = EventDispatcherHolder.logger
                // A failure while scheduling is logged and handed to the schedule callback; it never
                // leaves run().
                try {
                    // A backend that is not registered produces a warning and an
                    // IllegalArgumentException for the callback, and nothing is scheduled.
                    val factory = holder.registry.get(backend)
                    if (factory == null) {
                        val message = "Transport backend '$backend' is not registered"
                        logger.warning(message)
                        scheduleCallback?.a(IllegalArgumentException(message))
                    } else {
                        // The factory is decorated with the event context to produce the processor
                        // that the EventRunnable receives.
                        val eventProcessor = (factory as BackendDecorator).decorate(context)
                        val guard = holder.guard
                        // The runnable, built with selector 12, runs inside the guard's critical
                        // section before the callback is called with null.
                        val runnable = EventRunnable(holder, record, eventProcessor, 12)
                        (guard as EventStore).runCriticalSection(runnable)
                        // This is reached only after runCriticalSection has returned without
                        // throwing.
                        scheduleCallback?.a(null)
                    }
                } catch (e: Exception) {
                    // The exception's message is added to the warning, and the exception itself
                    // goes to the callback.
                    logger.warning("Error scheduling event ${e.message}")
                    scheduleCallback?.a(e)
                }
            }
        }
    }
}
