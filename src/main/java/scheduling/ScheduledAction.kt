/*
 * Functional interface for an action that takes no arguments.
 */
package scheduling

fun interface ScheduledAction {
    fun perform()
}
