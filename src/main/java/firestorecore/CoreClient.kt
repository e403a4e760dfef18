/*
 * Holds a client's local store over a fresh QueryEngine, plus termination and network flags that
 * are volatile for reads across threads.
 */
package firestorecore

import async.WorkQueue
import core.LocalStore
import local.QueryEngine

class CoreClient(val asyncQueue: WorkQueue) {
    val store = LocalStore(QueryEngine(), asyncQueue)
    @Volatile
    var terminated = false
    @Volatile
    var networkEnabled = true

    fun verifyNotTerminated() = check(!terminated) { "The client has already been terminated" }
}

/** Op 1 disables the network, op 2 enables it. */
class CoreOperation(val core: CoreClient, val op: Int) : Runnable {
    override fun run() {
        // Any op other than 2 disables the network.
        core.networkEnabled = op == 2
    }
}
