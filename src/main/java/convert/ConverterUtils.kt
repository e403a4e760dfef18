/*
 * Firestore helpers that fill in defaults and convert values. They build field paths from lists of
 * string segments and supply a default source and server-timestamp behavior when none is given.
 * They also turn a snapshot into a map of path and data.
 */
package convert

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Source

object ConverterUtils {
    /**
     * Each inner list holds the segments of one path.
     */
    fun toList(fields: List<List<String>>) = fields.map { FieldPath(it) }

    fun readOptions(source: Source?) = source ?: Source.DEFAULT

    fun serverTimestamps(behavior: DocumentSnapshot.ServerTimestampBehavior?) =
        behavior ?: DocumentSnapshot.ServerTimestampBehavior.NONE

    fun toMap(snapshot: DocumentSnapshot, behavior: DocumentSnapshot.ServerTimestampBehavior): Map<String, Any?> =
        mapOf("path" to snapshot.key.path, "data" to snapshot.data)
}
