/*
 * Passes error messages, with an optional throwable, to Android's Log.e.
 */
package logging

import android.util.Log

object MediaLog {
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
