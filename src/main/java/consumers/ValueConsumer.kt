/*
 * A single-method callback that accepts one untyped, possibly null value.
 */
package consumers

fun interface ValueConsumer {
    fun accept(value: Any?)
}
