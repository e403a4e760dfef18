/*
 * Throws AssertionError with the message when the condition is false; unlike assert, it does not
 * depend on JVM flags.
 */
package checks

object Assertions {
    fun verify(message: String, condition: Boolean) {
        if (!condition) throw AssertionError(message)
    }
}
