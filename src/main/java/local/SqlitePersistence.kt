/*
 * Deletes a persisted database file together with its -journal and -wal files. The name is built
 * from the URL-encoded persistence key and database id.
 */
package local

import android.content.Context
import com.google.firebase.firestore.I_2
import java.io.File
import java.net.URLEncoder

object SqlitePersistence {
    fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
        val db = context.getDatabasePath(
            "firestore." + URLEncoder.encode(persistenceKey, "utf-8") + "." + URLEncoder.encode(databaseId, "utf-8")
        )
        for (file in listOf(db, File("$db-journal"), File("$db-wal"))) {
            // Absent files are skipped, and a failed delete throws before any later file is tried.
            if (file.exists() && !file.delete()) throw I_2("Failed to clear persistence. Could not delete $file")
        }
    }
}
