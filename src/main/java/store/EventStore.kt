/*
 * Groups event contexts by record; runCriticalSection runs code while holding this store's
 * monitor.
 */
package store

import events.EventContext
import events.EventRecord

class EventStore {
    val events = HashMap<EventRecord, MutableList<EventContext>>()

    fun runCriticalSection(section: Runnable) = synchronized(this) { section.run() }
}
