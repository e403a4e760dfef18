/*
 * Bridges callback-style code to a CompletableFuture by handing a fresh Completer to a resolver.
 */
package adapters

import concurrent.Completer
import java.util.concurrent.CompletableFuture

object FutureAdapter {
    fun getFuture(resolver: (Completer) -> Any?): CompletableFuture<Any?> {
        val completer = Completer()
        try {
            resolver(completer)
        } catch (e: Exception) {
            // A resolver that throws fails the future instead of the caller. If it already
            // completed the completer, this call changes nothing.
            completer.setException(e)
        }
        return completer.future
    }
}
