/*
 * Maps listener keys to runnables, alongside a lock object. notifyListener runs a listener only if
 * it is non-null, and NotifyRequest only records that prepare ran.
 */
package registry

import java.util.HashSet

class ListenerKey

class ListenerRegistry {
    val lock = Any()
    val listeners: MutableMap<ListenerKey, Runnable> = HashMap()

    fun notifyListener(listener: Runnable?) {
        listener?.run()
    }
}

class NotifyRequest(val registry: ListenerRegistry, val keys: HashSet<ListenerKey>?) {
    var prepared = false

    fun prepare() {
        prepared = true
    }
}
