/*
 * Passes an emoji load's outcome to an EmojiCallback, then shuts down its executor after either
 * result; EmojiState aliases FontLoader.
 */
package emojicompat

import runner.EmojiCallback
import services.MetadataRepo
import java.util.concurrent.ExecutorService

typealias EmojiState = emoji.FontLoader

class EmojiLoadCallback(private val callback: EmojiCallback, private val executor: ExecutorService) {
    fun onLoaded(repo: MetadataRepo) {
        callback.loaded(repo)
        executor.shutdown()
    }

    fun onFailed(throwable: Throwable) {
        callback.fail(throwable)
        executor.shutdown()
    }
}
