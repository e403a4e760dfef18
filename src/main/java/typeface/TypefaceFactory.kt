/*
 * Copies the first font's content into a temporary cache file and builds a Typeface from it. The
 * file is deleted after the attempt, and an unreadable URI or an IOException gives null.
 */
package typeface

import android.content.Context
import android.graphics.Typeface
import fonts.FontInfo
import java.io.File
import java.io.IOException

class TypefaceFactory {
    // There is one font per request, so style does not change the choice.
    fun createTypeface(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? {
        val file = File.createTempFile("font", ".ttf", context.cacheDir)
        return try {
            // An empty array throws here rather than returning null.
            context.contentResolver.openInputStream(fonts[0].uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            Typeface.createFromFile(file)
        } catch (e: IOException) {
            null
        } finally {
            file.delete()
        }
    }

    companion object {
        val instance = TypefaceFactory()
    }
}
