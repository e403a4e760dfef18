/*
 * Firestore listener and task plumbing: an event callback taking a value or an error, a wrapper
 * with a volatile mute flag, a task-producing callable, and a continuation that copies one task's
 * outcome into a TaskCompletionSource.
 */
package core

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class AsyncListener(val listener: EventListener<Any?>) {
    /**
     * Volatile so a mute set on one thread is seen at once by readers on other threads.
     */
    @Volatile
    var muted = false
}

fun interface CallableTask {
    fun call(): Task<*>
}

class ContinuationListener(private val source: TaskCompletionSource<Any>) : Continuation<Any, Any?> {
    override fun then(task: Task<Any>): Any? {
        // A failed task with no exception, such as a cancelled one, leaves the source incomplete.
        // setResult throws if the source was already completed.
        if (task.isSuccessful) source.setResult(task.result) else task.exception?.let { source.setException(it) }
        return null
    }
}
