/*
 * Functional interface for code that consumes an Intent.
 */
package intents

import android.content.Intent

fun interface IntentReceiver {
    fun handle(intent: Intent)
}
