/*
 * Pairs an optional handler with an optional audio listener, and defines an IOException for DRM
 * session failures that keeps its cause.
 */
package drm

import android.os.Handler
import audio.AudioEventListener
import java.io.IOException

class DrmEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: AudioEventListener?)

class DrmSessionException(cause: Throwable?) : IOException(cause)
