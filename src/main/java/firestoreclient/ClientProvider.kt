package firestoreclient

import async.WorkQueue
import firestorecore.CoreClient
import provider.LockedIndexManager

/** Creates the client on first use; the provider itself is the lock. */
class ClientProvider(val asyncQueue: WorkQueue) : LockedIndexManager() {
    var client: CoreClient? = null

    @Synchronized
    override fun checkPreconditionAndSetHandlerInternal() {
        // Synchronized, so concurrent first calls create one client, and store comes from that
        // same client. Later calls do nothing.
        if (client == null) client = CoreClient(asyncQueue).also { store = it.store }
    }

    fun ensureConfigured() = checkPreconditionAndSetHandlerInternal()
}
