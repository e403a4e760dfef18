package app.bridge

import session.SessionEvent

/**
 * The entry's key must be a one-argument function, or the cast throws.
 */
class EventDispatcher {
    // The entry's key is the subscriber; its value, the executor the event was posted on, is not used.
    @Suppress("UNCHECKED_CAST")
    fun dispatch(event: SessionEvent, entry: Map.Entry<*, *>) = (entry.key as (SessionEvent) -> Unit)(event)
}
