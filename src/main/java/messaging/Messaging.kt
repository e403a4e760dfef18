/*
 * Defines the message-passing contracts and their JSON codec. A sender delivers ByteBuffers to one
 * handler per channel, and the handler answers through a ReplyCallback. JsonMethodCodec decodes
 * calls and encodes replies, and each codec exposes one shared INSTANCE.
 */
package messaging

import channel.MethodCall
import handlers.SharedHandler
import methodchannel.MethodResult
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer

class JsonMessageCodec {
    companion object {
        @JvmField
        val INSTANCE = JsonMessageCodec()
    }
}

// Method calls as UTF-8 JSON {"method", "args"}; replies as [result] or [code, message, details].
class JsonMethodCodec {
    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        // Decoding reads from the buffer's position to its limit and consumes it, so a buffer
        // decodes only once; a null message throws.
        val json = JSONObject(Charsets.UTF_8.decode(message!!).toString())
        // A missing args key and a JSON null both become Kotlin null.
        return MethodCall(json.getString("method"), json.opt("args").takeIf { it != JSONObject.NULL })
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(result)))

    fun encodeErrorEnvelope(code: String?, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(JSONObject.wrap(code)).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

    /**
     * Kotlin's toByteArray encodes as UTF-8 by default.
     */
    private fun encode(array: JSONArray): ByteBuffer = ByteBuffer.wrap(array.toString().toByteArray())

    companion object {
        @JvmField
        val INSTANCE = JsonMethodCodec()
    }
}

fun interface MessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyCallback)
}

fun interface ReplyCallback {
    fun reply(reply: ByteBuffer?)
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface MessageSender {
    fun setMessageHandler(channel: String, handler: MessageHandler?)

    fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: SharedHandler?)

    fun send(channel: String, message: ByteBuffer?)

    fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?)

    fun makeBackgroundTaskQueue(options: JsonMethodCodec): SharedHandler
}
