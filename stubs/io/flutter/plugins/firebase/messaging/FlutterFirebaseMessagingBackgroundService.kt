// Stand-in for the Firebase Messaging plugin's background service: records the intents handed to the background isolate.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    val handled: MutableList<Intent> = java.util.Collections.synchronizedList(ArrayList())

    fun C(intent: Intent, latch: CountDownLatch?) {
        handled += intent
        latch?.countDown()
    }

    companion object {
        var Z = FlutterFirebaseMessagingBackgroundService()
    }
}
