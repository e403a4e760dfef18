/*
 * Applies document writes to plain nested maps. The helpers read, deep-copy and set fields along
 * segment paths, and they list every leaf path of a map.
 */
package mutation

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import model.DocumentKey

data class Precondition(val exists: Boolean?) {
    companion object {
        val NONE = Precondition(null)

        fun of(exists: Boolean) = Precondition(exists)
    }
}

/** A write to one document; apply() returns the document's new data, or null once it is deleted. */
open class MutationInput(val key: DocumentKey) {
    open fun apply(doc: Map<String, Any?>?): Map<String, Any?>? = null
}

class DeleteMutation(key: DocumentKey, precondition: Precondition) : MutationInput(key)

/** Writes the fields in [mask] from [data]; a null mask replaces the whole document. */
class PatchMutation(
    key: DocumentKey,
    val data: Map<String, Any?>,
    val mask: List<FieldPath>?,
    val precondition: Precondition,
    transforms: List<Any?>
) : MutationInput(key) {
    override fun apply(doc: Map<String, Any?>?): Map<String, Any?>? {
        // Only an exists-true precondition rejects a missing document; NONE lets the patch create
        // the document.
        if (doc == null && precondition.exists == true) {
            throw FirebaseFirestoreException("No document to update: ${key.path}", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        if (mask == null) return data
        val fields = copyFields(doc ?: emptyMap<String, Any?>())
        for (path in mask) {
            val value = fieldAt(data, path.segments)
            // Masked fields absent from data are skipped, so they keep their old value, while an
            // explicit null is still written.
            if (value !== Missing) setField(fields, path.segments, value)
        }
        return fields
    }
}

private object Missing

private fun fieldAt(map: Map<*, *>, path: List<String>) =
    path.fold<String, Any?>(map) { node, s -> if (node is Map<*, *> && node.containsKey(s)) node[s] else Missing }

fun copyFields(map: Map<*, *>): MutableMap<String, Any?> =
    map.entries.associateTo(HashMap()) { (k, v) -> k as String to if (v is Map<*, *>) copyFields(v) else v }

fun setField(fields: MutableMap<String, Any?>, path: List<String>, value: Any?) {
    var node = fields
    for (s in path.dropLast(1)) {
        // Missing or non-map intermediate nodes are replaced with new empty maps.
        node = node[s] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { node[s] = it }
    }
    // Map values are copied, so later edits to the source do not reach fields.
    node[path.last()] = if (value is Map<*, *>) copyFields(value) else value
}

fun leafPaths(map: Map<*, *>, prefix: List<String> = emptyList()): List<FieldPath> = map.flatMap { (k, v) ->
    val path = prefix + (k as String)
    // Empty maps count as leaves, so {a: {}} yields the single path a.
    if (v is Map<*, *> && v.isNotEmpty()) leafPaths(v, path) else listOf(FieldPath(path))
}
