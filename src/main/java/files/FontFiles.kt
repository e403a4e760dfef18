/*
 * Maps a font file read-only into memory. File URIs open the path directly and other URIs go
 * through the content resolver; a missing descriptor or any IOException gives null. The mapping
 * stays valid after the stream is closed.
 */
package files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object FontFiles {
    fun mapFont(context: Context, uri: Uri): MappedByteBuffer? = try {
        val stream = if (uri.scheme == ContentResolver.SCHEME_FILE) FileInputStream(uri.path)
        else ParcelFileDescriptor.AutoCloseInputStream(context.contentResolver.openFileDescriptor(uri, "r") ?: return null)
        stream.use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.channel.size()) }
    } catch (e: IOException) {
        null
    }
}
