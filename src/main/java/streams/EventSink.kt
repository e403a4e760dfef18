/*
 * Functional interface that accepts one event, which may be null.
 */
package streams

fun interface EventSink {
    fun send(event: Any?)
}
