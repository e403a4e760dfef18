/*
 * Finds the system emoji font provider and builds a FontLoader whose fetch asks it for the emoji
 * font. The fetch returns that font's content URI and result code as a FontInfo. Only providers
 * from system apps are accepted, and the first match is used.
 */
package fonts

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.FontsContract.Columns
import emoji.FontLoader
import emojicompat.EmojiState

class FontInfo(val uri: Uri, val resultCode: Int)

class FontProvider(val loader: EmojiState) {
    companion object {
        // The system font provider that serves the emoji font, or null if the device has none.
        fun create(context: Context): FontProvider? {
            val provider = context.packageManager
                .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .map { it.providerInfo }
                .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
            return FontProvider(FontLoader(context) { ctx ->
                val base = Uri.parse("content://${provider.authority}")
                // A null cursor throws here; an empty cursor fails when its columns are read.
                ctx.contentResolver.query(
                    base, arrayOf(Columns._ID, Columns.RESULT_CODE), "query = ?", arrayOf("emojicompat-emoji-font"), null
                )!!.use {
                    it.moveToFirst()
                    // Column order follows the projection: the _ID is appended to the authority
                    // URI, and RESULT_CODE is passed through unchanged.
                    FontInfo(ContentUris.withAppendedId(base, it.getLong(0)), it.getInt(1))
                }
            })
        }
    }
}
