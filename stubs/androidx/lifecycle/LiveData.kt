// Stand-in for the lifecycle library's LiveData and its observer, observed forever, in memory.
package androidx.lifecycle

fun interface E_2 {
    fun a(value: Any?)
}

class LiveData {
    private val observers = LinkedHashSet<E_2>()
    private var isSet = false
    /**
     * Unlike LiveData, which throws when set off the main thread, this stub accepts any thread and
     * notifies observers on it.
     */
    var value: Any? = null
        set(v) {
            field = v
            isSet = true
            observers.forEach { it.a(v) }
        }

    fun j(observer: E_2) {
        if (observers.add(observer) && isSet) observer.a(value)
    }
}
