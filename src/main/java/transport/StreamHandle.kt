/*
 * Small call-control holders: StreamHandle counts restarts, RetryScheduler keeps a pending call
 * and task, and ReopenRequest keeps a cancel flag.
 */
package transport

import camera.CameraHandle
import status.CallState
import work.WorkRunner
import java.io.Closeable
import java.util.concurrent.ScheduledFuture

class StreamHandle(val owner: WorkRunner, val state: CallState) {
    var attempts = 0

    fun restart() {
        attempts++
    }
}

class RetryScheduler(var pendingCall: StreamHandle?) {
    var scheduledTask: ScheduledFuture<*>? = null
}

class StreamCloser(private val stream: Closeable) {
    private var closed = false

    fun close() {
        // closed is set only after close returns, so a close that throws is tried again on the
        // next call.
        if (!closed) stream.close()
        closed = true
    }
}

class ReopenRequest(val camera: CameraHandle) {
    var cancelled = false
}
