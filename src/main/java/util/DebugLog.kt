/*
 * Writes a debug-level log line whose message is built by String.format from the format string and
 * arguments.
 */
package util

import android.util.Log

object DebugLog {
    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }
}
