// Stand-in for the camera library's image capture requests and their callbacks (package L).
package L

import G.p0_2
import android.graphics.Bitmap
import java.util.concurrent.Future

class n_2(val a: Int, val h: p)

class p(val a: f_2, val c: Future<*>) {
    var g = false

    fun a() {
        g = true
    }
}

class r_2(val l: MutableCollection<p>)

class s_2(val capture: f_2, val value: Any?, val kind: Int) : Runnable {
    override fun run() {
        val callback = capture.d!!
        if (kind == 0) {
            callback.onPostviewBitmapAvailable(value as Bitmap?)
        } else {
            callback.onImageCaptured(value as p0_2?)
        }
    }
}
