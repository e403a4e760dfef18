/*
 * Parses and loads a data bundle. BundleReader pulls one length-prefixed JSON element at a time
 * from a stream and returns it as metadata, a named query, a bare document key, or a (key, data)
 * pair. BundleLoader collects those elements and reports progress for each document pair against
 * the metadata's totals. changes() then hands all documents and named queries to the query
 * engine's runner and returns the collected document map.
 */
package bundle

import com.google.firebase.firestore.LoadBundleTaskProgress
import core.QueryTargetData
import local.QueryEngine
import model.DocumentKey
import mutation.copyFields
import org.json.JSONArray
import org.json.JSONObject
import time.TimestampInstant
import java.io.DataInputStream
import java.io.InputStream
import java.util.Date

class BundleMetadata(val id: String, val createTime: Long, val documentCount: Int, val totalBytes: Long)

class BundledQuery(val target: QueryTargetData, val readTime: TimestampInstant)

class NamedQueryBundle(val name: String, val query: BundledQuery)

/**
 * Reads a bundle: length-prefixed JSON elements (`<len>{json}`) with times in epoch milliseconds.
 * A document element becomes a (key, data) pair; documentMetadata becomes its key, or (key, null)
 * when the document does not exist.
 */
class BundleReader(val stream: InputStream) {
    /**
     * This is left for the caller to set: nextElement returns the metadata element but never
     * stores it here.
     */
    var metadata: BundleMetadata? = null
    /**
     * Running total of prefix digits plus JSON bytes for every element read so far.
     */
    var bytesRead = 0L

    fun nextElement(): Any? {
        var c = stream.read()
        // End of stream is accepted only here, between elements. A -1 later in the prefix is not a
        // digit and fails.
        if (c < 0) return null
        var length = 0
        var digits = 0
        // Digits accumulate until the opening brace. For "12{...}", length goes 1 then 12 and
        // digits ends at 2; any non-digit before the brace fails.
        while (c != '{'.code) {
            if (c !in '0'.code..'9'.code) fail("Invalid length prefix")
            length = length * 10 + c - '0'.code
            digits++
            c = stream.read()
        }
        // The loop already consumed the brace, which becomes the first JSON byte, so only length -
        // 1 more bytes are read.
        val bytes = ByteArray(length).also { it[0] = c.toByte() }
        // readFully throws EOFException if the stream ends before the announced length.
        DataInputStream(stream).readFully(bytes, 1, length - 1)
        // For "12{...}" this adds 2 + 12 = 14. The length counts bytes, not characters.
        bytesRead += digits + length
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        json.optJSONObject("metadata")?.let {
            // metadata is checked first, then namedQuery, documentMetadata and document, so an
            // element carrying several keys is read by that order.
            return BundleMetadata(it.getString("id"), it.getLong("createTime"), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        json.optJSONObject("namedQuery")?.let {
            val q = it.getJSONObject("bundledQuery")
            // Only parent, collection group (an empty string becomes null) and limit are kept;
            // limit is -1 when absent. Filters, ordering and bounds stay empty.
            val target = QueryTargetData(
                q.getString("parent"), q.optString("collectionGroup").ifEmpty { null },
                emptyList(), emptyList(), q.optLong("limit", -1), null, null
            )
            // readTime is taken as epoch milliseconds.
            return NamedQueryBundle(it.getString("name"), BundledQuery(target, TimestampInstant(Date(it.getLong("readTime")))))
        }
        // An existing document yields a bare DocumentKey, which BundleLoader ignores. A missing
        // one yields key to null, which the loader stores as a null document.
        json.optJSONObject("documentMetadata")?.let { return if (it.optBoolean("exists")) key(it) else key(it) to null }
        // Any other element closes the stream and fails.
        val doc = json.optJSONObject("document") ?: fail("Unknown element")
        // The fields are first turned into plain maps, lists and nulls.
        return key(doc) to copyFields(plain(doc.getJSONObject("fields")) as Map<*, *>)
    }

    /**
     * Keeps the part of the name after /documents/, so
     * "projects/p/databases/d/documents/cities/paris" gives "cities/paris". A name without that
     * marker is kept whole.
     */
    private fun key(o: JSONObject) = DocumentKey(o.getString("name").substringAfter("/documents/"))

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        // The JSON null sentinel becomes a Kotlin null at any depth.
        JSONObject.NULL -> null
        else -> v
    }

    fun fail(message: String): Nothing {
        // The stream is closed first, so the reader cannot be used after its first failure.
        stream.close()
        throw IllegalArgumentException("Invalid bundle: $message")
    }
}

class BundleLoader(private val queryEngine: QueryEngine, private val metadata: BundleMetadata) {
    /**
     * Keyed by document, so a repeated key keeps only its last data. A null value marks a missing
     * document.
     */
    private val documents = HashMap<DocumentKey, Map<String, Any?>?>()
    private val queries = ArrayList<NamedQueryBundle>()
    private var bytesLoaded = 0L

    fun addElement(element: Any, byteSize: Long): LoadBundleTaskProgress? {
        // Every element's bytes are counted, metadata and queries included, but only document
        // pairs return progress.
        bytesLoaded += byteSize
        // Named queries are held back until changes().
        if (element is NamedQueryBundle) queries += element
        // Metadata, queries and bare keys return null here.
        if (element !is Pair<*, *>) return null
        // The progress count is the map size, so duplicates do not raise it: three pairs with one
        // repeated key report 2 of metadata.documentCount.
        documents[element.first as DocumentKey] = element.second as Map<String, Any?>?
        return LoadBundleTaskProgress(
            documents.size, metadata.documentCount, bytesLoaded, metadata.totalBytes, null,
            LoadBundleTaskProgress.TaskState.RUNNING
        )
    }

    fun changes(): Map<DocumentKey, Map<String, Any?>?> {
        // The work goes to the engine's runner rather than running on this thread directly.
        queryEngine.runner.execute("Apply bundle") {
            queryEngine.apply(documents)
            // A later query with the same name replaces an earlier one.
            for (q in queries) queryEngine.namedQueries[q.name] = q
        }
        // This is the loader's own map, not a copy.
        return documents
    }
}
