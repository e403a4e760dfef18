/*
 * Tracks online state, starting at UNKNOWN, with an optional timer and a warning logger.
 * PreferencesQueue holds a string queue alongside its preferences, storage key and separator.
 */
package tracking

import android.content.SharedPreferences
import android.util.Log
import connectivity.OnlineState
import timing.DelayedTask
import java.util.ArrayDeque

class OnlineStateTracker {
    var onlineStateTimer: DelayedTask? = null
    var state = OnlineState.UNKNOWN

    fun logOfflineWarning(reason: String) {
        Log.w("OnlineStateTracker", "Could not reach the backend. $reason")
    }

    fun updateState(newState: OnlineState) {
        state = newState
    }
}

class PreferencesQueue(val preferences: SharedPreferences, val storageKey: String, val separator: String) {
    val queue = ArrayDeque<String>()
}
