// Stand-in for the camera library's saved capture callback, repository and handle (package A).
package A

import G.p0_2
import G.t_2
import android.graphics.Bitmap
import java.io.File

abstract class W_2(val i: File, val j: e4.W_2?) {
    abstract fun p(error: G.i0_2?)

    abstract fun onPostviewBitmapAvailable(bitmap: Bitmap?)

    abstract fun onImageCaptured(image: p0_2?)
}

class h1_2(val g: HashMap<t_2, Any?>) {
    val a = Any()
}

class j2_2(val i: H3.e)
