/*
 * Throws IllegalStateException with the given message when the expression is false.
 */
package compat

object CompatHelper {
    fun checkState(message: String?, expression: Boolean) {
        if (!expression) throw IllegalStateException(message)
    }
}
