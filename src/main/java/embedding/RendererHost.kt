/*
 * A contract for something attached to and detached from a FlutterRenderer and resumed.
 * RendererHostState holds the view, its display listener, and a nullable renderer slot.
 */
package embedding

import android.view.View
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener

interface RendererHost {
    fun attachToRenderer(renderer: FlutterRenderer)

    fun detachFromRenderer()

    fun resume()
}

class RendererHostState(@JvmField val view: View, @JvmField val displayListener: FlutterUiDisplayListener) {
    @JvmField
    var renderer: FlutterRenderer? = null
}
