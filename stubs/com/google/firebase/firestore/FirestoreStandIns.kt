// Stand-in for the Cloud Firestore SDK: one in-memory database instance per app and database.
package com.google.firebase.firestore

import android.content.Context
import app.tasks2.TaskDispatcher
import async.WorkQueue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import firestoreclient.ClientProvider
import holder.NamedQueryHolder
import local.SqlitePersistence
import model.DocumentKey
import mutation.DeleteMutation
import mutation.MutationInput
import mutation.PatchMutation
import mutation.Precondition
import mutation.copyFields
import mutation.leafPaths
import mutation.setField
import org.json.JSONObject
import java.util.concurrent.Callable

class FirebaseFirestore(val b: Context, val c: String, val d: String) {
    val k = ClientProvider(WorkQueue())
    var j = FirebaseFirestoreSettings(true, null)
    var m: NamedQueryHolder? = null
    val h = UserDataReader()

    /**
     * This stub accepts any path; real Firestore rejects paths with an odd number of segments.
     */
    fun document(path: String) = DocumentReference(DocumentKey(path), this)

    fun k(doc: DocumentReference) =
        require(doc.firestore === this) { "Provided document reference is from a different instance." }

    // Applies the writes as one local batch, through the same pipeline as TaskDispatcher kind 3.
    fun write(mutations: List<MutationInput>): Task<Void> {
        val source = TaskCompletionSource<Void>()
        try {
            synchronized(k) {
                k.ensureConfigured()
                TaskDispatcher(k.client!!.store, mutations, source, 3).run()
            }
        } catch (e: Exception) {
            source.trySetException(e)
        }
        return source.task
    }

    fun read(key: DocumentKey): Map<String, Any?>? {
        k.ensureConfigured()
        val engine = k.client!!.store.queryEngine
        return engine.runner.run("Read document", Callable { engine.documents[key] }) as Map<String, Any?>?
    }

    fun i(json: String): Task<Void?> = k.asyncQueue.enqueue {
        val indexes = JSONObject(json).getJSONArray("indexes")
        k.ensureConfigured()
        val store = k.client!!.store
        synchronized(store) {
            for (n in 0 until indexes.length()) store.fieldIndexes.add(indexes.getJSONObject(n))
        }
    }

    fun a(): Task<Void?> {
        val client = k.client
        return if (client != null && !client.terminated) {
            Tasks.forException(I_2("Persistence cannot be cleared while the instance is running."))
        } else {
            k.asyncQueue.enqueue { SqlitePersistence.clearPersistence(b, c, d) }
        }
    }

    fun j(): Task<Void?> {
        k.ensureConfigured()
        k.client!!.terminated = true
        return Tasks.forResult(null)
    }

    fun l(): Task<Void?> {
        k.ensureConfigured()
        val client = k.client!!
        client.verifyNotTerminated()
        return client.asyncQueue.enqueue {}
    }
}

class FirebaseFirestoreSettings(val c: Boolean, val e: Any?)

class PersistentCacheSettings

class DocumentReference(val a: DocumentKey, val firestore: FirebaseFirestore) {
    fun delete() = firestore.write(listOf(DeleteMutation(a, Precondition.NONE)))

    fun set(data: Map<*, *>, options: SetOptions) = firestore.write(listOf(options.mutation(a, data)))

    fun update(field: FieldPath, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val data = linkedMapOf<Any?, Any?>(field to value)
        // An odd number of extra arguments fails here with an index error; real Firestore throws
        // IllegalArgumentException for the missing value.
        for (n in moreFieldsAndValues.indices step 2) data[moreFieldsAndValues[n]] = moreFieldsAndValues[n + 1]
        val update = firestore.h.y(data)
        return firestore.write(listOf(PatchMutation(a, update.data, update.mask, Precondition.of(true), update.transforms)))
    }

    /**
     * The source is ignored and the local map is read at once; the real get can go to the server
     * and completes later.
     */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(a, firestore.read(a)))
}

class DocumentSnapshot(val key: DocumentKey, val data: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }
}

enum class Source { DEFAULT, SERVER, CACHE }

data class FieldPath(val segments: List<String>) {
    companion object {
        /**
         * Only empty segments are rejected here; real Firestore also rejects '~', '*', '/', '['
         * and ']'.
         */
        fun fromDotSeparatedPath(path: String) = FieldPath(path.split('.').onEach {
            require(it.isNotEmpty()) { "Invalid field path ($path). Paths must not be empty, begin with '.', end with '.', or contain '..'" }
        })
    }
}

class SetOptions private constructor(val merge: Boolean, val fields: List<FieldPath>?) {
    // Overwrite is a patch with no mask; merging patches the given fields, or every leaf of data.
    fun mutation(key: DocumentKey, data: Map<*, *>): MutationInput {
        val fields = copyFields(data)
        return PatchMutation(key, fields, if (merge) this.fields ?: leafPaths(fields) else null, Precondition.NONE, emptyList())
    }

    companion object {
        val c = SetOptions(false, null)
        val d = SetOptions(true, null)

        fun a(fields: List<FieldPath>) = SetOptions(true, fields)
    }
}

class UserDataReader {
    fun y(data: Map<*, *>): ParsedUpdateData {
        val fields = HashMap<String, Any?>()
        val mask = ArrayList<FieldPath>()
        for ((key, value) in data) {
            val path = when (key) {
                is String -> FieldPath.fromDotSeparatedPath(key)
                is FieldPath -> key
                else -> throw IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
            }
            setField(fields, path.segments, value)
            mask.add(path)
        }
        // Transforms are always empty here; real Firestore turns sentinel values such as server
        // timestamps into transforms.
        return ParsedUpdateData(fields, mask, emptyList())
    }
}

class ParsedUpdateData(val data: Map<String, Any?>, val mask: List<FieldPath>, val transforms: List<Any?>)

class FirebaseFirestoreException(message: String, val code: Code, cause: Throwable? = null) : Exception(message, cause) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}

open class I_2(message: String, cause: Throwable? = null) : Exception(message, cause)

class LoadBundleTask {
    private val source = TaskCompletionSource<LoadBundleTaskProgress>()
    val task get() = source.task
    // Every progress snapshot, in order.
    val updates = ArrayList<LoadBundleTaskProgress>()

    fun c(progress: LoadBundleTaskProgress) = updates.add(progress)

    fun b(result: LoadBundleTaskProgress) {
        c(result)
        source.setResult(result)
    }

    fun setException(e: Exception) = source.setException(e)
}

data class LoadBundleTaskProgress(
    val documentsLoaded: Int, val totalDocuments: Int, val bytesLoaded: Long, val totalBytes: Long,
    val exception: Exception?, val taskState: TaskState
) {
    enum class TaskState { RUNNING, SUCCESS }
}

class P_2(val b: Any?)

class Q_2(val b: P_2)

class U_2
