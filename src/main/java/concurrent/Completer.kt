package concurrent

import java.util.concurrent.CompletableFuture

/** Completes the future that a caller observes, once. */
class Completer(val future: CompletableFuture<Any?> = CompletableFuture()) {
    /**
     * Returns false if the future was already completed. The first completion wins.
     */
    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}
