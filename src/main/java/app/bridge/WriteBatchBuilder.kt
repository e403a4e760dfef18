/*
 * Collects set mutations for one batch and writes them all through the Firestore instance in a
 * single commit. Both firestore and mutations must be assigned before use. After commit, every
 * further set or commit throws IllegalStateException.
 */
package app.bridge

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import mutation.MutationInput

class WriteBatchBuilder {
    var mutations: MutableList<Any?>? = null
    var committed = false
    var firestore: FirebaseFirestore? = null

    fun checkNotCommitted() =
        check(!committed) { "A write batch can no longer be used after commit() has been called." }

    fun set(doc: DocumentReference, data: Map<*, *>, options: SetOptions) {
        firestore!!.k(doc)
        checkNotCommitted()
        mutations!!.add(options.mutation(doc.a, data))
    }

    fun commit(): Task<Void> {
        checkNotCommitted()
        // The flag is set before the write, so a second commit fails even if this write throws.
        committed = true
        return firestore!!.write(mutations as List<MutationInput>)
    }
}
