/*
 * Runs tasks one at a time, in enqueue order, on a single daemon thread and reports each outcome
 * as a Play Services Task. The thread factory records the thread it creates, and
 * verifyIsCurrentThread compares the caller's thread against it.
 */
package async

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executors

/** One worker thread that runs enqueued work in order. */
class WorkQueue {
    /**
     * This is written by the factory on whichever thread first causes the worker to be created,
     * and read from any thread, hence volatile.
     */
    @Volatile
    private var thread: Thread? = null
    /**
     * Daemon keeps the queue from holding the JVM open. Storing the thread is what lets
     * verifyIsCurrentThread work.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "WorkQueue").also { it.isDaemon = true; thread = it } }

    fun enqueue(task: Runnable): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        executor.execute {
            try {
                task.run()
                source.setResult(null)
            } catch (e: Exception) {
                // A task that throws fails only its own returned Task; later tasks still run.
                source.setException(e)
            }
        }
        return source.task
    }

    fun verifyIsCurrentThread() {
        // Before the first enqueue no worker thread exists yet, so this check throws on every
        // thread.
        if (Thread.currentThread() !== thread) {
            throw AssertionError("Must run on the queue's own thread, not ${Thread.currentThread().name}")
        }
    }
}
