/*
 * Holds the dispatch helper and RecordingReply that the other test files share. It checks the
 * scanner reply kinds and the kind 7 image compression. Compression tests encode real JPEGs with
 * Robolectric's Bitmap and decode each reply to compare sizes.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import channel.Reply
import compress.CompressHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import scanner.AlreadyStartedException
import scanner.CameraSetupException
import scanner.NoCameraException
import scanner.Scanner
import scanner.StartParameters

/**
 * Runs the runnable directly on the calling thread, so its effects are visible to the very next
 * assertion.
 */
fun dispatch(kind: Int, owner: Any?, payload: Any?) = DispatchRunnable(kind, owner, payload).run()

/** Records what a caller's reply gets: a success value, or an error as [code, message]. */
class RecordingReply : Reply {
    val got = ArrayList<Any?>()

    override fun success(result: Any?) {
        got.add(result)
    }

    // Keeps only the code and message, so tests compare errors as two-item lists.
    override fun error(code: String, message: String?, details: Any?) {
        got.add(listOf(code, message))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScannerAndCompressTest {
    @Test
    fun scannerRepliesStartMapErrorsAndBarcodes() {
        val reply = RecordingReply()
        dispatch(19, reply, StartParameters(640.0, 480.0, 1, 7L, 2))
        val size = mapOf("width" to 640.0, "height" to 480.0)
        // textureId must stay a Long, since the map is compared against 7L.
        assertEquals(mapOf("textureId" to 7L, "size" to size, "currentTorchState" to 1, "numberOfCameras" to 2), reply.got[0])

        // The error is the owner and the reply is the payload; a null error maps to the
        // unknown-error message.
        for (error in listOf(AlreadyStartedException(), CameraSetupException(), NoCameraException(), null)) {
            dispatch(20, error, reply)
        }
        val messages = listOf("Called start() while already started", "Error occurred when setting up camera!",
            "No camera found or failed to open camera!", "Unknown error occurred.")
        assertEquals(messages.map { listOf("MobileScanner", it) }, reply.got.drop(1))

        val scanned = RecordingReply()
        val scanner = Scanner(scanned)
        dispatch(21, scanner, listOf("code"))
        // Kind 21 sends the barcode list wrapped under name and data, then clears pendingResult,
        // so pendingResult is set again before kind 22.
        assertNull(scanner.pendingResult)
        assertEquals(listOf(mapOf("name" to "barcode", "data" to listOf("code"))), scanned.got)
        val pending = RecordingReply()
        scanner.pendingResult = pending
        dispatch(22, scanner, "failed")
        assertNull(scanner.pendingResult)
        assertEquals(listOf<Any?>(listOf("MobileScanner", "failed")), pending.got)
    }

    private fun jpeg(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * single() also checks that the handler replied exactly once. The result is either the encoded
     * bytes or a [code, message] pair.
     */
    private fun compress(bytes: ByteArray, minWidth: Int, minHeight: Int, rotate: Int, auto: Boolean, format: Int, keepExif: Boolean): Any? {
        val reply = RecordingReply()
        dispatch(7, CompressHandler(CompressHandler.Call(listOf(bytes, minWidth, minHeight, 80, rotate, auto, format, keepExif, 1)), reply), null)
        return reply.got.single()
    }

    private fun size(reply: Any?): List<Int> {
        val bitmap = BitmapFactory.decodeByteArray(reply as ByteArray, 0, reply.size)
        return listOf(bitmap.width, bitmap.height)
    }

    @Test
    fun compressScalesRotatesAndRepliesErrors() {
        val source = jpeg(400, 200)
        // The scale is max(1, min(400/100, 200/100)) = 2, which gives 200 by 100.
        assertEquals(listOf(200, 100), size(compress(source, 100, 100, 0, false, 0, false)))
        // The same scale of 2 gives 200 by 100, and the 90 degree turn makes it 100 by 200.
        assertEquals(listOf(100, 200), size(compress(source, 100, 100, 90, false, 1, false)))
        // Formats has handlers for 0, 1 and 3 only.
        assertEquals(listOf("unsupported_format", "No handler for format=2"), compress(source, 100, 100, 0, false, 2, false))
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Undecodable bytes make the handler throw, and that comes back with the code "unknown".
        assertEquals("unknown", (compress(byteArrayOf(1, 2, 3), 100, 100, 0, false, 0, false) as List<*>)[0])
    }

    @Test
    fun compressSwapsBoundsAtExifRotationAndKeepsExif() {
        val file = File.createTempFile("exif", ".jpg")
        file.writeBytes(jpeg(400, 200))
        val exif = ExifInterface(file.absolutePath)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        // With auto on, only swapped bounds fit the expected size. The EXIF turn of 90 swaps the
        // bounds to 200 by 50, so the scale is min(400/200, 200/50) = 2, giving 200 by 100, which
        // the turn makes 100 by 200. Unswapped, min(8, 1) = 1 would give 200 by 400.
        val reply = compress(file.readBytes(), 50, 200, 0, true, 0, true)
        assertEquals(listOf(100, 200), size(reply))
        val kept = ExifInterface(ByteArrayInputStream(reply as ByteArray))
        // keepExif with JPEG copies the source's APP1 segment into the output, so the orientation
        // tag survives.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, kept.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }
}
