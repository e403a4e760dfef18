/*
 * Generic callback for a future's outcome: one result or one throwable.
 */
package futures

interface FutureCallback<V> {
    fun onSuccess(result: V)

    fun onFailure(t: Throwable)
}
