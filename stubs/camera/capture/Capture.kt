// Stand-in for the camera library's image capture: processing requests and their callbacks, the
// saved callback of a capture, its image, error and file results, and the reply of a saved file's path.
package camera.capture

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.Future

class ProcessingRequest(val requestId: Int, val callback: RequestCallback)

class RequestCallback(val takePicture: TakePicture, val captureFuture: Future<*>) {
    var finished = false

    fun markFinished() {
        finished = true
    }
}

class PendingCallbacks(val callbacks: MutableCollection<RequestCallback>)

class CallbackDelivery(val takePicture: TakePicture, val value: Any?, val kind: Int) : Runnable {
    override fun run() {
        val callback = takePicture.callback!!
        if (kind == 0) {
            callback.onPostviewBitmapAvailable(value as Bitmap?)
        } else {
            callback.onImageCaptured(value as CapturedImage?)
        }
    }
}

abstract class SavedCallback(val outputFile: File, val pathReply: PathReply?) {
    abstract fun onError(error: CaptureException?)

    abstract fun onPostviewBitmapAvailable(bitmap: Bitmap?)

    abstract fun onImageCaptured(image: CapturedImage?)
}

interface CapturedImage : AutoCloseable

class CaptureException : Exception()

class OutputFileResults

fun interface PathReply {
    fun reply(path: String)
}

object PathReplies {
    fun send(path: String, reply: PathReply?) {
        reply?.reply(path)
    }
}
