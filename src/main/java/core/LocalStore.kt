/*
 * An in-memory local store and sync engine. LocalStore pairs the query engine with a work queue
 * and moves deleted field indexes to a pending list, which LocalStoreTask clears under the same
 * monitor. SyncEngine keeps pending write completions per user and the latest view of each changed
 * document. Its WriteQueue acknowledges every pending write when flushed. WriteMutationsTask
 * applies a batch of mutations to the current documents, stores the result in the engine and
 * returns it with a new batch id.
 */
package core

import async.WorkQueue
import com.google.android.gms.tasks.TaskCompletionSource
import local.LocalWriteResult
import local.QueryEngine
import model.DocumentKey
import mutation.MutationInput
import time.TimestampInstant
import util.DebugLog
import java.util.concurrent.Callable

class LocalStore(val queryEngine: QueryEngine, val queue: WorkQueue) {
    val state = SyncEngine(queryEngine)
    val fieldIndexes = ArrayList<Any>()
    // Deleted indexes whose entries LocalStoreTask 3 has yet to drop.
    val deletedIndexes = ArrayList<Any>()
    var indexAutoCreation = false

    /**
     * Synchronized on the store, the same monitor LocalStoreTask takes, so a clear never lands in
     * the middle of this move.
     */
    @Synchronized
    fun deleteAllFieldIndexes() {
        // With indexes A and B, deletedIndexes gains A and B and fieldIndexes ends empty; a second
        // call adds nothing.
        deletedIndexes.addAll(fieldIndexes)
        fieldIndexes.clear()
    }

    fun setIndexAutoCreationEnabled(enabled: Boolean) {
        indexAutoCreation = enabled
    }
}

class LocalStoreTask(val store: LocalStore, kind: Int) : Runnable {
    /**
     * Empties the whole pending list under the store's monitor.
     */
    override fun run() = synchronized(store) { store.deletedIndexes.clear() }
}

class SyncEngine(val queryEngine: QueryEngine) {
    /**
     * Per user (null is allowed), an Int-keyed map of sources that WriteQueue.flush completes.
     */
    val pendingWrites = HashMap<String?, MutableMap<Int, TaskCompletionSource<*>>>()
    var currentUser: String? = null
    val writeQueue = WriteQueue(this)
    // Latest view of each changed document; null data means deleted.
    val views = HashMap<DocumentKey, Map<String, Any?>?>()

    fun trace(method: String) = DebugLog.debug("SyncEngine", method)

    /**
     * putAll keeps only the newest data for each key, including nulls for deletions.
     */
    fun emitChanges(changes: Map<DocumentKey, Map<String, Any?>?>, remoteEvent: Any?) = views.putAll(changes)
}

/** With no backend, every pending batch is acknowledged as soon as it is flushed. */
class WriteQueue(private val engine: SyncEngine) {
    fun flush() {
        for (batches in engine.pendingWrites.values) {
            // trySetResult skips sources that were already completed elsewhere instead of
            // throwing; every source gets null.
            for (source in batches.values) (source as TaskCompletionSource<Any?>).trySetResult(null)
            // The user's map is emptied but stays in pendingWrites.
            batches.clear()
        }
    }
}

/**
 * BundleReader passes -1 as limit when the bundle gives none.
 */
data class QueryTargetData(
    val path: String, val collectionGroup: String?, val filters: List<Any?>, val orderBy: List<Any?>,
    val limit: Long, val startAt: List<Any?>?, val endAt: List<Any?>?
)

data class NamedQueryResult(
    val path: String, val collectionGroup: String?, val filters: List<Any?>, val orderBy: List<Any?>,
    val limit: Long, val readTime: TimestampInstant, val startAt: List<Any?>?, val endAt: List<Any?>?
)

class WriteMutationsTask(
    val queryEngine: QueryEngine,
    val keys: Set<DocumentKey>,
    val mutations: List<MutationInput>,
    localWriteTime: TimestampInstant
) : Callable<LocalWriteResult> {
    // All mutations apply or none: the documents change only after every one succeeded.
    override fun call(): LocalWriteResult {
        // Starts from the current data of each key in keys.
        val changes = keys.associateWithTo(HashMap<DocumentKey, Map<String, Any?>?>()) { queryEngine.documents[it] }
        // Mutations on one key chain, so the second sees the first one's output. A key outside
        // keys starts from null rather than from stored data.
        for (m in mutations) changes[m.key] = m.apply(changes[m.key])
        queryEngine.apply(changes)
        // Pre-increment: the new id is the engine's previous batchId plus one, so 0 becomes 1.
        return LocalWriteResult(++queryEngine.batchId, changes)
    }
}
