package handlers

import channel.MethodCall
import messaging.MethodCallHandler
import methodchannel.MethodResult

// Kind 6 answers every navigation call with success(null): there is nothing to handle here.
class SharedHandler(private val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Any other kind leaves result unanswered.
        if (kind == 6) result.success(null)
    }
}
