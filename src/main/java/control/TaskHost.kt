/*
 * Drains a shared list of runnables in order, including any that a running task appends.
 */
package control

class TaskHost(private val pending: MutableList<Runnable>) {
    fun runPending() {
        // Each task is removed before it runs, so one that throws is not run again.
        while (pending.isNotEmpty()) pending.removeAt(0).run()
    }
}
