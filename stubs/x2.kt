// Stand-in for the camera library's logging and thread checks, through android.util.Log and Looper.
package x2

import android.os.Looper
import android.util.Log

object k4_2 {
    fun a() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

object l0_2 {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun l(tag: String, message: String, throwable: Throwable?) {
        Log.w(tag, message, throwable)
    }

    fun b(tag: String, message: String) {
        Log.e(tag, message)
    }
}
