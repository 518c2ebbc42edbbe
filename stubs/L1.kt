// Stand-in for the image compression plugin's format handler: decodes, scales, rotates and encodes.
package L1

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class a_2(private val format: Bitmap.CompressFormat) {
    fun b(context: Context?, bytes: ByteArray, out: OutputStream, minWidth: Int, minHeight: Int, quality: Int,
          rotate: Int, keepExif: Boolean, inSampleSize: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalArgumentException("Cannot decode the image.")
        val scale = maxOf(1f, minOf(source.width.toFloat() / minWidth, source.height.toFloat() / minHeight))
        val scaled = Bitmap.createScaledBitmap(source, (source.width / scale).toInt(), (source.height / scale).toInt(), true)
        val matrix = Matrix()
        matrix.postRotate(rotate.toFloat())
        val rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
        val encoded = ByteArrayOutputStream()
        rotated.compress(format, quality, encoded)
        val output = encoded.toByteArray()
        val exif = if (keepExif && format == Bitmap.CompressFormat.JPEG) exifSegment(bytes) else null
        if (exif == null) {
            out.write(output)
        } else {
            // The source's APP1 segment goes right after the output's start-of-image marker.
            out.write(output, 0, 2)
            out.write(exif)
            out.write(output, 2, output.size - 2)
        }
    }

    // Walks the JPEG segments before the image data and returns the APP1 (EXIF) segment, if any.
    private fun exifSegment(jpeg: ByteArray): ByteArray? {
        var offset = 2
        while (offset + 4 <= jpeg.size && jpeg[offset] == 0xFF.toByte()) {
            val marker = jpeg[offset + 1].toInt() and 0xFF
            val end = offset + 2 + ((jpeg[offset + 2].toInt() and 0xFF) shl 8 or (jpeg[offset + 3].toInt() and 0xFF))
            if (marker == 0xE1) {
                return jpeg.copyOfRange(offset, minOf(end, jpeg.size))
            }
            if (marker == 0xDA) {
                return null
            }
            offset = end
        }
        return null
    }
}
