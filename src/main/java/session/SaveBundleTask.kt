package session

import bundle.BundleMetadata
import local.QueryEngine

/** Kind 6 records the bundle as saved. */
class SaveBundleTask(kind: Int, val queryEngine: QueryEngine, val metadata: BundleMetadata) : Runnable {
    override fun run() {
        // Saving the same id again overwrites the stored create time.
        queryEngine.bundles[metadata.id] = metadata.createTime
    }
}
