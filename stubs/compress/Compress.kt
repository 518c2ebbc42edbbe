// Stand-in for the image compression plugin: its method call, error reply, format table, format
// handler (decodes, scales, rotates and encodes), EXIF reader, settings and log.
package compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import channel.Reply
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Decodes the bytes, downscales by the smaller of the width and height ratios to the minimums
 * (never upscaling), rotates, and encodes to the handler's format. For JPEG with keepExif, the
 * source's APP1 segment is spliced in after the start-of-image marker. ExifReader maps orientation
 * tags to 90, 180 or 270 degrees, and anything else to 0.
 */
class CompressHandler(val call: Call, val reply: Reply) {
    fun success(bytes: ByteArray) {
        reply.success(bytes)
    }

    class Call(val arguments: List<Any>)
}

object Errors {
    fun reply(handler: CompressHandler, code: String, message: String) {
        handler.reply.error(code, message, null)
    }
}

object Formats {
    val handlers = mapOf(0 to FormatHandler(CompressFormat.JPEG), 1 to FormatHandler(CompressFormat.PNG), 3 to FormatHandler(CompressFormat.WEBP))
}

class FormatHandler(private val format: CompressFormat) {
    fun compress(context: Context?, bytes: ByteArray, out: OutputStream, minWidth: Int, minHeight: Int, quality: Int,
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
        val exif = if (keepExif && format == CompressFormat.JPEG) exifSegment(bytes) else null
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

class ExifReader(stream: InputStream) {
    private val exif = ExifInterface(stream)

    fun rotationDegrees() = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}

object CompressSettings {
    val debug = false
}

object CompressLog {
    fun log(message: String) {
        Log.d("ImageCompress", message)
    }
}
