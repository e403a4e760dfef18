/*
 * Keeps the emoji font fetch together with the callback and executor for a load. load records the
 * callback under lock and hands a DispatchRunnable to executor, which must already be set.
 */
package emoji

import android.content.Context
import dispatch.DispatchRunnable
import emojicompat.EmojiLoadCallback
import fonts.FontInfo
import java.util.concurrent.Executor

// Loads the emoji font that fetch finds and reports the outcome to callback (kind 27).
class FontLoader(val context: Context, private val fetch: (Context) -> FontInfo) {
    val lock = Any()
    var callback: EmojiLoadCallback? = null
    var executor: Executor? = null

    fun fetchFont() = fetch(context)

    fun load(callback: EmojiLoadCallback) {
        synchronized(lock) { this.callback = callback }
        executor!!.execute(DispatchRunnable(this, 27))
    }

    /**
     * Both fields are cleared under lock, so a later load throws until executor is set again.
     */
    fun cleanUp() {
        synchronized(lock) {
            callback = null
            executor = null
        }
    }
}

class EmojiLoader(val context: Context)
