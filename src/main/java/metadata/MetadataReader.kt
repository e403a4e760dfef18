/*
 * Finds tables by scanning fixed-size records for a four-byte tag: first in the font's table
 * directory, then in the meta table's data maps.
 */
package metadata

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MetadataReader {
    // Returns the data that the font's OpenType "meta" table keeps under the tag "Emji".
    fun read(buffer: ByteBuffer): ByteBuffer {
        // duplicate leaves the caller's position, limit and byte order untouched.
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        // Table records start at byte 12 and are 16 bytes each; the count is the unsigned 16-bit
        // value at byte 4.
        val table = find(font, 12, font.getShort(4).toInt() and 0xffff, 16, "meta")
        val meta = font.getInt(table + 8)
        val entry = find(font, meta + 16, font.getInt(meta + 12), 12, "Emji")
        // Entry offsets count from the meta table's start, and the entry's length sits 8 bytes
        // into the entry.
        val start = meta + font.getInt(entry + 4)
        font.limit(start + font.getInt(entry + 8))
        font.position(start)
        return font.slice().asReadOnlyBuffer()
    }

    private fun find(font: ByteBuffer, start: Int, count: Int, stride: Int, tag: String): Int {
        val tagValue = ByteBuffer.wrap(tag.toByteArray()).int
        return (0 until count).map { start + it * stride }.firstOrNull { font.getInt(it) == tagValue }
            ?: throw IOException("No $tag entry in font")
    }
}
