/*
 * Functional interfaces: one consumes an Intent, the other returns a value.
 */
package intents

import android.content.Intent

fun interface IntentHandler {
    fun handle(intent: Intent)
}

fun interface ResultCallable {
    fun call(): Any?
}
