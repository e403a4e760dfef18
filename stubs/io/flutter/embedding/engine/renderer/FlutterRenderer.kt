// Stand-in for the engine renderer: keeps its display listeners and renders nothing.
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    private val listeners = LinkedHashSet<FlutterUiDisplayListener>()

    fun a(listener: FlutterUiDisplayListener) {
        listeners.add(listener)
    }

    fun g(listener: FlutterUiDisplayListener) {
        listeners.remove(listener)
    }
}

interface FlutterUiDisplayListener
