package app.tasks2

import androidx.lifecycle.LiveData
import store.EventStore
import events.EventContext
import events.EventRecord
import transport.EventDispatcherHolder

interface SnapshotListener {
    fun onValue(snapshot: List<*>)
    fun onError(error: Throwable)
}

class ListenerHolder(val listener: SnapshotListener)

class ListenerEntry(private val key: String, private val liveData: LiveData?) {
    fun key() = key
    fun liveData() = liveData
}

// Kind 12 (the only one) is the transport critical section: stores the decorated event under its record.
class EventRunnable(private val first: Any?, private val second: Any?, private val third: Any?, kind: Int) : Runnable {
    override fun run() {
        // The casts fix the argument order: holder, then record, then context.
        val store = (first as EventDispatcherHolder).guard as EventStore
        // The list is created on first use, and events for one record accumulate in arrival order.
        store.events.getOrPut(second as EventRecord) { ArrayList() }.add(third as EventContext)
    }
}
