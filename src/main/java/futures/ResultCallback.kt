/*
 * Untyped callback that reports either a result or a failure.
 */
package futures

interface ResultCallback {
    fun success(result: Any?)
    fun fail(error: Throwable)
}
