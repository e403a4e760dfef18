package firebase

import android.content.Context

/** An app registered under its name, with the context its services use. */
class AppInstance(val name: String, val context: Context) {
    init {
        // Constructing an app registers it, replacing any earlier app with the same name.
        synchronized(apps) { apps[name] = this }
    }

    /**
     * Removes only if this is still the registered instance; deleting twice, or after a
     * replacement, throws IllegalStateException.
     */
    fun delete() = synchronized(apps) { check(apps.remove(name, this)) { "App $name was deleted" } }

    companion object {
        private val apps = HashMap<String, AppInstance>()

        fun getInstance(name: String) =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("App $name doesn't exist.")
    }
}
