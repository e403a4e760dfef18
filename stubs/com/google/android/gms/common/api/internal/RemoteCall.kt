// Stand-in for the Play services remote call interface, with no bound on the client type.
package com.google.android.gms.common.api.internal

import com.google.android.gms.tasks.TaskCompletionSource

fun interface RemoteCall<A, ResultT> {
    fun accept(client: A, source: TaskCompletionSource<ResultT>)
}
