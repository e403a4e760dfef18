/*
 * Copies a CompletableFuture's eventual value or failure into a Completer when the future
 * completes.
 */
package futures

import concurrent.Completer
import java.util.concurrent.CompletableFuture

object FutureUtils {
    fun propagate(future: CompletableFuture<*>, completer: Completer) {
        future.whenComplete { value, t -> if (t == null) completer.set(value) else completer.setException(t) }
    }
}
