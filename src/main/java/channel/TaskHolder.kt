/*
 * Linked holders around a task view. TaskView shows a snapshot of its registry's entries, taken
 * only when the view is marked dirty.
 */
package channel

class TaskHolder(val owner: TaskOwner)

class TaskOwner(var state: Any?)

class TaskState(val view: TaskView) {
    var name: String? = null
}

class TaskView {
    val registry = TaskRegistry()
    var dirty = false
    var shown: Map<Int, Any> = emptyMap()

    fun refresh() {
        // Copying means registry changes stay hidden until the next dirty refresh; a clean refresh
        // keeps the old snapshot.
        if (dirty) shown = HashMap(registry.entries.byId)
        dirty = false
    }
}

class TaskRegistry {
    val entries = TaskEntries()
}

class TaskEntries {
    val byId = HashMap<Int, Any>()
}

class TaskElement(private val index: Int, private val payload: Any?) {
    fun payload() = payload
    fun index() = index
}

class WriterHolder(val output: Any?)
