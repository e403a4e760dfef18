/*
 * Runs a handful of entry classes under Robolectric and prints what each one returns. It covers a
 * CountDownGate created with a count of two and fed by two dispatch runs, and a
 * TaskCompletionSource filled through a callable. It then makes two TaskDispatcher runs on a
 * worker thread that report through one shared reply object. Last come two restoration method
 * calls, followed by a print of the stored restoration data.
 */
package example

import app.bridge.MultiAdapter
import app.tasks.TaskRunnable
import app.tasks2.TaskDispatcher
import channel.MethodCall
import com.google.android.gms.tasks.TaskCompletionSource
import counting.CountDownGate
import dispatch.DispatchRunnable
import firebase.AppInstance
import intents.ResultCallable
import io.flutter.plugins.firebase.auth.s_2
import io.flutter.plugins.firebase.firestore.n_2
import io.flutter.plugins.firebase.firestore.o_2
import io.flutter.plugins.firebase.firestore.r_2
import methodchannel.MethodResult
import methodchannel.RestorationChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

/** A caller's tour: a few jobs of each entry class, printing what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() {
        // The gate starts with remaining at 2. release() runs the print callback on every call
        // without checking that count.
        val gate = CountDownGate(2) { println("gate released") }
        repeat(2) { DispatchRunnable(gate, 5).run() }
        println("gate remaining: ${gate.remaining}")

        val source = TaskCompletionSource<Any?>()
        TaskRunnable(7, ResultCallable { 6 * 7 }, source).run()
        // Task.getResult throws IllegalStateException if the task is still pending when it is read
        // here.
        println("callable result: ${source.task.result}")

        AppInstance("example", RuntimeEnvironment.getApplication())
        val app = r_2("example")
        // Every outcome from both dispatches below reaches this one object and is printed by
        // whichever of c or a gets called.
        val reply = object : s_2 {
            override fun c(result: Any?) = println("firestore reply: $result")
            override fun a(error: Throwable) = println("firestore error: $error")
        }
        // Tasks.await refuses the main thread, so the Firestore kinds run on another one.
        thread {
            // Both runs happen one after the other on this worker thread, and join keeps the test
            // thread waiting until they return.
            TaskDispatcher(app, n_2("cities/paris", mapOf("pop" to 2100000), o_2(null, null), null, null), reply, 21).run()
            TaskDispatcher(n_2("cities/paris", null, o_2(null, null), null, null), app, reply, 22).run()
        }.join()

        val restoration = RestorationChannel(false)
        val result = object : MethodResult {
            override fun success(result: Any?) = println("restoration success: $result")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = println("restoration error: $errorMessage")
            override fun notImplemented() = println("restoration: not implemented")
        }
        // Each call builds a new adapter, so the two calls share only the RestorationChannel
        // instance.
        MultiAdapter(restoration, 13).onMethodCall(MethodCall("put", byteArrayOf(1, 2, 3)), result)
        MultiAdapter(restoration, 13).onMethodCall(MethodCall("get", null), result)
        // restorationData can be null, and then null is printed; toList shows the bytes as
        // numbers.
        println("restoration data: ${restoration.restorationData?.toList()}")
    }
}
