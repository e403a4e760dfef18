package errors

import io.flutter.plugins.firebase.auth.s_2
import java.util.concurrent.ExecutionException

object ErrorReporter {
    /**
     * e passes through of first; a wrapped cause that is not an Exception leaves e as it is.
     */
    fun reportError(result: s_2, e: Exception) = result.a(of(e))

    fun notLoggedIn(): Exception = IllegalStateException("no-current-user: No user currently signed in.")

    // The failure of an awaited task is reported, not the ExecutionException around it.
    fun of(e: Exception): Exception = if (e is ExecutionException) e.cause as? Exception ?: e else e
}
