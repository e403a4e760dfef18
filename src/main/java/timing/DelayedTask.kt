/*
 * Pairs a task with its queue and pending future; markDone only clears the future.
 */
package timing

import async.WorkQueue
import java.util.concurrent.ScheduledFuture

class DelayedTask(val queue: WorkQueue, val task: Runnable) {
    var scheduledFuture: ScheduledFuture<*>? = null

    fun markDone() {
        scheduledFuture = null
    }
}
