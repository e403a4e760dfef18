/*
 * Holds deferred work: a nullable pending slot, and a host whose companion runs the runnable it
 * was built with.
 */
package activity

class DeferredRunner {
    var pending: Runnable? = null
}

class HostActivity(private val deferred: Runnable) {
    companion object {
        fun runDeferred(activity: HostActivity) = activity.deferred.run()
    }
}
