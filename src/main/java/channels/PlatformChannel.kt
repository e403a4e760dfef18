/*
 * Binds a named channel on a message sender to a method-call handler. Each incoming message is
 * decoded into a method call, and the handler's success or error answer is encoded into a reply
 * envelope. Passing null hands the sender a null handler.
 */
package channels

import handlers.SharedHandler
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MessageSender
import messaging.MethodCallHandler
import methodchannel.MethodResult

// Kind 16 is a message channel, kind 17 a method channel (codec is then a JsonMethodCodec).
class PlatformChannel(
    private val messenger: MessageSender,
    private val name: String,
    private val codec: Any,
    private val taskQueue: SharedHandler?,
    kind: Int
) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // The cast throws ClassCastException before anything is registered if the channel was
        // built with another codec.
        val codec = codec as JsonMethodCodec
        val adapter = handler?.let { h ->
            MessageHandler { message, reply ->
                h.onMethodCall(codec.decodeMethodCall(message), object : MethodResult {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                    // Not-implemented is sent as a null reply, not as an envelope.
                    override fun notImplemented() = reply.reply(null)
                })
            }
        }
        // The task queue, if there is one, goes along with the handler registration.
        messenger.setMessageHandler(name, adapter, taskQueue)
    }
}
