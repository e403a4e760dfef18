package display

import android.view.Choreographer
import dispatch.DispatchRunnable

fun interface FrameListener {
    fun onFrame()
}

class FrameScheduler(val listener: FrameListener)

/**
 * pendingCount starts at zero.
 */
class PendingCounter(var pendingCount: Int = 0)

class VsyncPoster(val choreographer: Choreographer) : Choreographer.VsyncCallback {
    var vsyncs = 0

    // Vsync callbacks are one-shot, so each one posts the poster again.
    override fun onVsync(data: Choreographer.FrameData) {
        // Every vsync is counted before the poster is posted again.
        vsyncs++
        DispatchRunnable(this, 17).run()
    }
}
