/*
 * Reports an exception to the reply via ErrorReporter, which unwraps ExecutionException causes.
 */
package replies

import errors.ErrorReporter
import io.flutter.plugins.firebase.auth.s_2

object ErrorReplies {
    fun sendError(reply: s_2, e: Exception) = ErrorReporter.reportError(reply, e)
}
