// Stand-in for the image compression plugin's format table: format number to its handler.
package K1

import android.graphics.Bitmap.CompressFormat

object a_2 {
    val a = mapOf(0 to L1.a_2(CompressFormat.JPEG), 1 to L1.a_2(CompressFormat.PNG), 3 to L1.a_2(CompressFormat.WEBP))
}
