/*
 * Thin static wrappers over android.util.Log, for warnings with an optional throwable and for
 * debug lines.
 */
package corelog

import android.util.Log

object Logger {
    fun warn(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
