// Stand-in for the EXIF reader of the image compression plugin: m() is the rotation in degrees.
package R0

import android.media.ExifInterface
import java.io.InputStream

class g_2(stream: InputStream) {
    private val exif = ExifInterface(stream)

    fun m() = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
