/*
 * Each task is wrapped so that it starts the next queued task when it ends, even by throwing.
 */
package executors

import java.util.ArrayDeque
import java.util.concurrent.Executor

// Runs submitted tasks one at a time, in order, on delegate.
class SerialExecutor(private val delegate: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    fun submit(task: Runnable) = execute(task)

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(Runnable {
            try {
                command.run()
            } finally {
                next()
            }
        })
        // Only an idle executor starts work here; otherwise the running task's finally block picks
        // this one up later.
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        active = tasks.poll()
        active?.let(delegate::execute)
    }
}
