/*
 * Delivers channel messages without a transport. DartExecutor passes each MessageSender call to
 * one DartMessenger and supplies null for the task queue or reply callback in the short overloads.
 * DartMessenger holds at most one handler per channel name in a concurrent map, so registering
 * again replaces the earlier handler.
 */
package engine

import handlers.SharedHandler
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MessageSender
import messaging.ReplyCallback
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DartExecutor(private val messenger: DartMessenger) : MessageSender {
    override fun setMessageHandler(channel: String, handler: MessageHandler?) = messenger.setMessageHandler(channel, handler, null)

    override fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: SharedHandler?) =
        messenger.setMessageHandler(channel, handler, taskQueue)

    override fun send(channel: String, message: ByteBuffer?) = messenger.send(channel, message, null)

    override fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?) = messenger.send(channel, message, callback)

    override fun makeBackgroundTaskQueue(options: JsonMethodCodec): SharedHandler = messenger.makeBackgroundTaskQueue(options)
}

// In-memory messenger: messages go inline to the handler registered for the channel.
class DartMessenger {
    private val handlers = ConcurrentHashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: SharedHandler?) {
        // A null handler unregisters the channel; the task queue argument is not used.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?) {
        val handler = handlers[channel]
        // An unregistered channel still answers with a null reply, and a handler's reply reaches
        // the caller only if a callback was given.
        if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
    }

    // Only the identity of the returned queue matters.
    fun makeBackgroundTaskQueue(options: JsonMethodCodec): SharedHandler = SharedHandler(0)
}
