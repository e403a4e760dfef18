package work

import bundle.BundleMetadata
import local.QueryEngine
import java.util.concurrent.Callable

/** Kind 11 looks up a named query; kind 10 tells whether the same or a newer bundle was saved. */
class NamedQueryTask(val kind: Int, val queryEngine: QueryEngine, val arg: Any?) : Callable<Any?> {
    /**
     * Every kind other than 11 takes the bundle branch.
     */
    override fun call(): Any? = if (kind == 11) {
        queryEngine.namedQueries[arg as String]
    } else {
        // An unknown bundle id compares as Long.MIN_VALUE.
        val metadata = arg as BundleMetadata
        (queryEngine.bundles[metadata.id] ?: Long.MIN_VALUE) >= metadata.createTime
    }
}
