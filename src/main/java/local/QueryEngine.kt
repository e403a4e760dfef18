/*
 * Keeps the cache's helpers. TransactionRunner runs tasks one at a time and advances the
 * delegate's sequence number before each task. ListenTargetQueue keys targets by id, so enqueuing
 * the same id again replaces the earlier target.
 */
package local

import bundle.NamedQueryBundle
import core.QueryTargetData
import model.DocumentKey
import java.util.concurrent.Callable

/** The local cache: documents, named queries, saved bundles and listen targets. */
class QueryEngine {
    val runner = TransactionRunner()
    val idGenerator = TargetIdGenerator(2)
    val queue = ListenTargetQueue()
    val documents = HashMap<DocumentKey, Map<String, Any?>>()
    val namedQueries = HashMap<String, NamedQueryBundle>()
    // Saved bundle id -> its create time.
    val bundles = HashMap<String, Long>()
    var batchId = 0

    // Null data means the document was deleted.
    fun apply(changes: Map<DocumentKey, Map<String, Any?>?>) {
        // Changes are applied in map order, and a null value removes the key even if it was never
        // stored.
        for ((key, data) in changes) if (data == null) documents.remove(key) else documents[key] = data
    }
}

class TransactionRunner {
    private val delegate = ReferenceDelegate()

    @Synchronized
    fun run(action: String, task: Callable<*>): Any? {
        // The number is incremented under the lock before the task runs, so each run gets a
        // distinct number, and it still grows if the task throws.
        delegate.sequenceNumber++
        return task.call()
    }

    fun execute(action: String, task: Runnable) {
        // The Runnable is wrapped so that it shares run's locking and numbering; its return value
        // is dropped.
        run(action, Callable { task.run() })
    }

    fun delegate() = delegate
}

class ReferenceDelegate {
    var sequenceNumber = 0L

    fun currentSequenceNumber() = sequenceNumber
}

class TargetIdGenerator(var next: Int)

class ListenTargetQueue {
    val targets = HashMap<Int, ListenTarget>()

    @Synchronized
    fun enqueue(target: ListenTarget) {
        targets[target.targetId] = target
    }
}

class ListenTargetState {
    var id = 0
    var target: ListenTarget? = null
}

data class ListenTarget(val target: QueryTargetData, val targetId: Int, val sequenceNumber: Long, val purpose: ListenSource)

enum class ListenSource { LISTEN }

class LocalWriteResult(val batchId: Int, val changes: Map<DocumentKey, Map<String, Any?>?>)
