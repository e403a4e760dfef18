/*
 * A single-method callback that receives one untyped result.
 */
package completion

fun interface ResultSink {
    fun complete(result: Any?)
}
