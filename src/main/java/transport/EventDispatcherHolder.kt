/*
 * Holds a registry map and a guard object, with a shared java.util.logging logger.
 */
package transport

import java.util.logging.Logger

class EventDispatcherHolder(val registry: Map<String, Any>, val guard: Any) {
    companion object {
        val logger: Logger = Logger.getLogger("EventDispatcherHolder")
    }
}
