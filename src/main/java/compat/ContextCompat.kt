/*
 * Returns the context's no-backup files directory straight from the platform.
 */
package compat

import android.content.Context
import java.io.File

object ContextCompat {
    fun getNoBackupFilesDir(context: Context): File = context.noBackupFilesDir
}
