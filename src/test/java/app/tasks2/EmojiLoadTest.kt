/*
 * Runs kind 27 of TaskDispatcher with an EmojiLoader on a Robolectric app that has no emoji font
 * provider. The callback is expected to log the missing-provider message, and the single-thread
 * executor passed in is expected to be shut down afterwards.
 */
package app.tasks2

import dispatch.LogEmojiCallback
import emoji.EmojiLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class EmojiLoadTest {
    @Test
    fun failsWithoutFontProvider() {
        val log = mutableListOf<Any?>()
        val exec = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        TaskDispatcher(EmojiLoader(RuntimeEnvironment.getApplication()), LogEmojiCallback(log), exec, 27).run()
        assertEquals(listOf("EmojiCompat font provider not available on this device.", true), log + exec.isShutdown)
    }
}
