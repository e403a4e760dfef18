/*
 * Returns a decorated EventContext for each event it is given.
 */
package decorators

import events.EventContext

fun interface BackendDecorator {
    fun decorate(event: EventContext): EventContext
}
