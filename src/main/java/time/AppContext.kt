/*
 * get returns one shared AppContext per name and creates it under a lock on the first request.
 */
package time

import java.util.Date

class AppContext(val name: String) {
    companion object {
        private val apps = HashMap<String, AppContext>()

        fun get(name: String) = synchronized(apps) { apps.getOrPut(name) { AppContext(name) } }
    }
}

data class TimestampInstant(val date: Date)
