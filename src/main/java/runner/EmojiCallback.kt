/*
 * Receives an emoji load's metadata repo on success, or its throwable on failure.
 */
package runner

import services.MetadataRepo

interface EmojiCallback {
    fun loaded(repo: MetadataRepo)

    fun fail(throwable: Throwable)
}
