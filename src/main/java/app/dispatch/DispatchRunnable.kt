/*
 * Runs one of thirty small jobs, chosen by the integer kind, and casts owner and payload to the
 * types that job needs, so a wrong type for a kind fails at the cast. run() branches once on kind,
 * and the longer jobs sit in the private helpers finishRequest, removeMatchingEntries and
 * releaseSession. The jobs cancel scopes, pass values to reply sinks, stop a camera, compress
 * image bytes, route capture results, report scanner results and errors, and watch a surface's
 * termination. Kinds 13 and 14 do their bookkeeping on the current thread, then queue kinds 17 and
 * 16 on the take-picture executor.
 */
package app.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.z_2

import camera.Camera
import camera.CameraExecutor
import camera.CameraListener
import camera.Completer
import camera.Listener
import camera.ListenerHost
import camera.Logger
import camera.Preconditions
import camera.PresenceSource
import camera.Receiver
import camera.ScopeOwner
import camera.Step
import camera.Threads
import camera.Value

import camera.capture.CallbackDelivery
import camera.capture.CaptureException
import camera.capture.CapturedImage
import camera.capture.OutputFileResults
import camera.capture.PathReplies
import camera.capture.PendingCallbacks
import camera.capture.ProcessingRequest
import camera.capture.RequestCallback
import camera.capture.SavedCallback
import camera.capture.TakePicture

import camera.session.Controller
import camera.session.DeferrableSurface
import camera.session.EntryKey
import camera.session.FutureCallback
import camera.session.FutureSource
import camera.session.Observer
import camera.session.Repository
import camera.session.Session
import camera.session.SessionOwner
import camera.session.SessionRegistry
import camera.session.SessionValue

import channel.EventStream
import channel.Reply
import channel.SinkHolder

import compress.CompressHandler
import compress.CompressLog
import compress.CompressSettings
import compress.Errors
import compress.ExifReader
import compress.Formats

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

import scanner.AlreadyStartedException
import scanner.CameraSetupException
import scanner.NoCameraException
import scanner.Scanner
import scanner.StartParameters

import tracking.Handle
import tracking.Request
import tracking.RequestState
import tracking.RequestTracker

/**
 * Runs one of several queued tasks, selected by [kind], on the two values it was given.
 *
 * @param kind which task to run
 * @param owner first value the task works on
 * @param payload second value the task works on
 */
class DispatchRunnable(
val kind: Int,
val owner: Any?,
val payload: Any?,
) : Runnable {

    /**
     * Moves a request from tracker.running to tracker.finished. It drops the request's keyed entry
     * when the request no longer holds a live handle lease, then calls tracker.onFinished for it
     * and for each request that was already finished. The whole body runs inside
     * synchronized(tracker), so every onFinished call happens with the tracker monitor held.
     * Example: with finished = {A}, finishing B leaves finished = {A, B} and calls onFinished(B)
     * and then onFinished(A).
     */
    private fun finishRequest() {
        val tracker = owner as RequestTracker
        val request = payload as Request
        synchronized(tracker) {
            // The copy is taken before the request is added, so the loop below revisits only
            // entries already in tracker.finished. Iterating a copy also keeps the loop stable if
            // tracker.onFinished changes tracker.finished.
            val pending = HashSet<Request>(tracker.finished)
            // The request moves from tracker.running to tracker.finished under the tracker lock, so
            // it is never seen in both sets at once.
            tracker.running.remove(request)
            tracker.finished.add(request)
            val state = request.state
            val handle: Handle? = state?.handle
            // The keyed entry is dropped when there is no state, no handle, or the handle's lease
            // is no longer held.
            if (state == null || handle == null || !handle.lease.isHeld()) {
                // request.state is read again here rather than reusing state. A null state or a
                // null key leaves tracker.keyed unchanged.
                val current = request.state
                if (current?.key != null) {
                    tracker.keyed.remove(current.key)
                }
            }
            // The finished request is passed to tracker.onFinished first, then each request that
            // was already pending.
            tracker.onFinished(request)
            for (other in pending) {
                tracker.onFinished(other)
            }
        }
    }

    /**
     * Removes from the repository every entry whose key shares an id with a key in the payload
     * set. Threads.checkMainThread() runs first, and the work is done under repository.lock.
     * Matches are gathered in a separate list before any removal, so the key set is not changed
     * while the inner loop walks it. Example: removing a key with id 3 from keys (3,a), (3,b) and
     * (4,a) leaves only (4,a).
     */
    @Suppress("UNCHECKED_CAST")
    private fun removeMatchingEntries() {
        val controller = owner as Controller
        val removed = payload as Set<EntryKey>
        val repository: Repository = controller.repository
        Threads.checkMainThread()
        synchronized(repository.lock) {
            for (target in removed) {
                val keys = repository.entries.keys
                val matches = ArrayList<EntryKey>()
                // Collect every key whose id equals the removed entry's id.
                for (key in keys) {
                    // Matching is by the id field, so every key sharing the removed entry's id
                    // goes, not only keys equal to it. An empty set removes nothing.
                    if (key.id == target.id) {
                        matches.add(key)
                    }
                }
                for (match in matches) {
                    repository.entries.remove(match)
                }
            }
        }
    }

    /**
     * Removes a session from the registry and tears down the registry's job once no sessions
     * remain. The work runs under registry.lock. A session that is absent or null removes nothing,
     * but the empty check still runs after it.
     */
    private fun releaseSession() {
        val registry = owner as SessionRegistry
        val session = payload as Session?
        synchronized(registry.lock) {
            registry.sessions.remove(session)
            // Teardown runs only when the last session leaves. registry.job.cancel(null) is called
            // before the fields are cleared.
            if (registry.sessions.isEmpty()) {
                registry.job.cancel(null)
                registry.job = null
                registry.d = null
            }
        }
    }

    /**
     * Each branch reads only owner and payload, so one instance runs exactly one job. Any kind
     * above 28 falls to the else branch, which treats owner as a DeferrableSurface.
     */
    override fun run() {
        when (kind) {
            // The owner's scope is cancelled before the payload's scope.
            0 -> {
                (owner as ScopeOwner).scope.cancel()
                (payload as ScopeOwner).scope.cancel()
            }

            // The payload goes to the sink unchanged, null included.
            1 -> {
                (owner as SinkHolder).sink.success(payload)
            }

            2 -> {
                val listener = owner as Listener
                (payload as ListenerHost).addListener(listener)
            }

            // Stops the camera in this order: presence tracking, the camera executor, the camera
            // thread, and finally the completer. Completing with null last means a waiter on the
            // completer resumes only after all the earlier teardown steps have run.
            3 -> {
                val camera = owner as Camera
                val completer = payload as Completer?
                val presence: PresenceSource = camera.presence
                // getAndSet(true) lets only the first caller tear down the presence source. A
                // later call skips straight to the executor and thread shutdown.
                if (!presence.stopped.getAndSet(true)) {
                    val tracker = presence.tracker
                    // tracker.active is cleared before the lock is taken. The current entry, the
                    // count and the entry list are then reset together under tracker.lock.
                    tracker.active = false
                    synchronized(tracker.lock) {
                        tracker.current = null
                        tracker.count = 0
                        tracker.entries.clear()
                    }
                    val idSource = presence.idSource
                    Log.i("PipePresenceSrc", "Stopping camera ID flow collection.")
                    // compareAndSet lets only one caller cancel the collection job and clear
                    // idSource.job.
                    if (idSource.collecting.compareAndSet(true, false)) {
                        val job: Job? = idSource.job
                        if (job != null) {
                            job.cancel(null)
                        }
                        idSource.job = null
                    }
                    val lazyGraph = presence.graph
                    // The graph is closed only when it has been made.
                    if (lazyGraph.isInitialized()) {
                        val graph = lazyGraph.value
                        synchronized(graph.lock) {
                            // check throws IllegalStateException if the graph is already closed,
                            // which stops its resource from being closed a second time.
                            check(!graph.closed)
                            graph.holder.resource.get().close()
                            graph.closed = true
                        }
                    }
                }
                // Executor shutdown and thread quit happen only when the camera has its own
                // thread. Shutdown applies only when the executor is a CameraExecutor, and
                // isShutdown is tested under executor.lock first.
                if (camera.thread != null) {
                    val executor: Executor = camera.executor
                    if (executor is CameraExecutor) {
                        synchronized(executor.lock) {
                            if (!executor.service.isShutdown) {
                                executor.service.shutdown()
                            }
                        }
                    }
                    camera.thread.quit()
                }
                // The completer is set on every path through this branch, including when the
                // presence teardown was skipped.
                completer!!.set(null)
            }

            // The owner step always runs first. The payload step is optional and runs afterwards
            // on the same thread.
            4 -> {
                (owner as Step).run()
                val next = payload as Step?
                if (next != null) {
                    next.run()
                }
            }

            5 -> {
                val listener = owner as CameraListener
                (payload as ListenerHost).addListener(listener)
            }

            6 -> {
                (owner as Receiver).receive(payload as Value?)
            }

            // Compresses image bytes using nine positional arguments from handler.call.arguments,
            // in this order: bytes, minWidth, minHeight, quality, rotate, autoCorrectionAngle,
            // format, keepExif and sampleSize. It replies on the handler with either the
            // compressed bytes or an error.
            7 -> {
                val context = payload as Context?
                val handler = owner as CompressHandler
                val args = handler.call.arguments
                var exifRotation = 0
                val bytes = args[0] as ByteArray
                val minWidth = args[1] as Int
                var minHeight = args[2] as Int
                val quality = args[3] as Int
                val rotate = args[4] as Int
                val autoCorrectionAngle = args[5] as Boolean
                val format = args[6] as Int
                val keepExif = args[7] as Boolean
                val sampleSize = args[8] as Int
                // The EXIF rotation is read only when auto correction is requested. Any read
                // failure leaves exifRotation at 0, so compression continues without correction.
                if (autoCorrectionAngle) {
                    try {
                        exifRotation = ExifReader(ByteArrayInputStream(bytes)).rotationDegrees()
                    } catch (exception: Exception) {
                    }
                }
                // Width and height trade places when the image is turned sideways.
                val targetWidth: Int
                // Example: with minWidth 1000, minHeight 800 and an EXIF rotation of 90,
                // targetWidth becomes 800 and minHeight becomes 1000.
                if (exifRotation != 90 && exifRotation != 270) {
                    targetWidth = minWidth
                } else {
                    targetWidth = minHeight
                    minHeight = minWidth
                }
                // An unknown format code gets an "unsupported_format" error reply and no
                // compression is attempted.
                val formatHandler = Formats.handlers.get(format)
                if (formatHandler == null) {
                    CompressLog.log("No support format.")
                    Errors.reply(handler, "unsupported_format", "No handler for format=" + format)
                } else {
                    // The explicit rotation and the EXIF rotation are added without wrapping. For
                    // example, 270 + 270 passes 540 to the format handler.
                    val totalRotation = rotate + exifRotation
                    val stream = ByteArrayOutputStream()
                    try {
                        formatHandler.compress(context, bytes, stream, targetWidth, minHeight, quality, totalRotation, keepExif, sampleSize)
                        // Success replies with every byte the handler wrote to the stream.
                        handler.success(stream.toByteArray())
                    } catch (exception: Exception) {
                        if (CompressSettings.debug) {
                            exception.printStackTrace()
                        }
                        // An exception with no message is reported as "compress failed".
                        Errors.reply(handler, "unknown", exception.message ?: "compress failed")
                    } finally {
                        stream.close()
                    }
                }
            }

            // A null reply makes this a no-op. Otherwise the payload is delivered as a
            // Serializable.
            8 -> {
                val result = owner as Reply?
                if (result != null) {
                    result.success(payload as Serializable?)
                }
            }

            // The prepare step runs before the state is attached to the request, and the start
            // step runs after it.
            9 -> {
                val request = owner as Request
                val state = payload as RequestState
                state.prepare.run()
                request.state = state
                request.start.run()
            }

            10 -> {
                finishRequest()
            }

            // A postview bitmap is handed to the take-picture executor as CallbackDelivery mode 0.
            // This happens only while the request callback is not yet finished.
            11 -> {
                val request = owner as ProcessingRequest
                Logger.d("ProcessingRequest", "onPostviewBitmapAvailable: request ID = " + request.requestId)
                val callback: RequestCallback = request.callback
                Threads.checkMainThread()
                // Once callback.finished is set, late postview bitmaps are dropped.
                if (!callback.finished) {
                    val takePicture: TakePicture = callback.takePicture
                    val bitmap = payload as Bitmap?
                    takePicture.executor.execute(CallbackDelivery(takePicture, bitmap, 0))
                }
            }

            // Delivers a captured image as CallbackDelivery mode 2. If the callback has already
            // finished, the image is closed here instead, so it is not leaked.
            12 -> {
                val request = owner as ProcessingRequest
                Logger.d("ProcessingRequest", "onFinalResult(ImageProxy): request ID = " + request.requestId)
                val callback: RequestCallback = request.callback
                Threads.checkMainThread()
                val image: AutoCloseable? = payload as CapturedImage?
                if (callback.finished) {
                    image!!.close()
                } else {
                    // This fails unless the capture future, callback.captureFuture, is already done.
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", callback.captureFuture.isDone)
                    // callback.markFinished() runs on this thread before the result is handed to the
                    // capture executor.
                    callback.markFinished()
                    val takePicture: TakePicture = callback.takePicture
                    takePicture.executor.execute(CallbackDelivery(takePicture, image, 2))
                }
            }

            // Marks the callback finished on this thread, then queues kind 17 on the take-picture
            // executor, which replies with the saved file path. A result that arrives after
            // finishing is ignored.
            13 -> {
                val request = owner as ProcessingRequest
                Logger.d("ProcessingRequest", "onFinalResult(OutputFileResults): request ID = " + request.requestId)
                val callback: RequestCallback = request.callback
                Threads.checkMainThread()
                if (!callback.finished) {
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", callback.captureFuture.isDone)
                    callback.markFinished()
                    val takePicture: TakePicture = callback.takePicture
                    val outputFileResults = payload as OutputFileResults?
                    takePicture.executor.execute(DispatchRunnable(17, takePicture, outputFileResults))
                }
            }

            // The failure is logged even when the callback has already finished. Only the first
            // failure is forwarded, as kind 16, to the take-picture executor.
            14 -> {
                val request = owner as ProcessingRequest
                val message = "onProcessFailure: request ID = " + request.requestId
                val imageCaptureException = payload as CaptureException?
                Logger.w("ProcessingRequest", message, imageCaptureException)
                val callback: RequestCallback = request.callback
                Threads.checkMainThread()
                if (!callback.finished) {
                    Preconditions.checkState("onImageCaptured() must be called before onFinalResult()", callback.captureFuture.isDone)
                    callback.markFinished()
                    Threads.checkMainThread()
                    val takePicture: TakePicture = callback.takePicture
                    takePicture.executor.execute(DispatchRunnable(16, takePicture, imageCaptureException))
                }
            }

            // Removing a callback that is absent or null leaves the pending set unchanged.
            15 -> {
                (owner as PendingCallbacks).callbacks.remove(payload as RequestCallback?)
            }

            // Passes the capture exception to the saved callback's onError. It throws
            // IllegalStateException when the take-picture object holds no callback.
            16 -> {
                val savedCallback: SavedCallback = (owner as TakePicture).callback
                    ?: throw IllegalStateException("One and only one callback is allowed.")
                savedCallback.onError(payload as CaptureException?)
            }

            // Objects.requireNonNull throws NullPointerException for a missing callback or missing
            // results. The reply carries the saved output file's absolute path, not the contents
            // of the results object.
            17 -> {
                val savedCallback: SavedCallback = Objects.requireNonNull((owner as TakePicture).callback)
                Objects.requireNonNull(payload as OutputFileResults?)
                PathReplies.send(savedCallback.outputFile.absolutePath, savedCallback.pathReply)
            }

            // With no sink attached, the payload is dropped without any error.
            18 -> {
                val sink = (owner as EventStream).sink
                if (sink != null) {
                    sink.success(payload)
                }
            }

            // Replies with a map of textureId, a nested size map holding width and height,
            // currentTorchState and numberOfCameras.
            19 -> {
                val params = payload as StartParameters
                val size = mapOf(Pair("width", params.width), Pair("height", params.height))
                val event = mapOf(
                    Pair("textureId", params.textureId),
                    Pair("size", size),
                    Pair("currentTorchState", params.torchState),
                    Pair("numberOfCameras", params.numberOfCameras),
                )
                (owner as Reply).success(event)
            }

            // Maps the exception type to a fixed message. Every case uses the same error code and
            // no details, and a null or unrecognised error gets the "Unknown error occurred."
            // message.
            20 -> {
                val error = owner as Exception?
                val result = payload as Reply
                if (error is AlreadyStartedException) {
                    result.error("MobileScanner", "Called start() while already started", null)
                } else if (error is CameraSetupException) {
                    result.error("MobileScanner", "Error occurred when setting up camera!", null)
                } else if (error is NoCameraException) {
                    result.error("MobileScanner", "No camera found or failed to open camera!", null)
                } else {
                    result.error("MobileScanner", "Unknown error occurred.", null)
                }
            }

            // Replies to the pending result with a map whose name is "barcode" and whose data is
            // the payload list. The pending result is cleared either way, so a later call with no
            // new pending result sends nothing.
            21 -> {
                val scanner = owner as Scanner
                val result = scanner.pendingResult
                if (result != null) {
                    val barcodes = payload as List<*>?
                    result.success(mapOf(Pair("name", "barcode"), Pair("data", barcodes)))
                }
                scanner.pendingResult = null
            }

            // Sends the payload string as the error message on the pending result, then clears it.
            // When there is no pending result, the payload is discarded.
            22 -> {
                val scanner = owner as Scanner
                val result = scanner.pendingResult
                if (result != null) {
                    result.error("MobileScanner", payload as String?, null)
                }
                scanner.pendingResult = null
            }

            23 -> {
                removeMatchingEntries()
            }

            24 -> {
                (owner as Session).owner().target().forward(payload as z_2?)
            }

            // observer.items is copied with toList before the emptiness test. The repository is
            // otherwise unused here.
            25 -> {
                val observer = owner as Observer
                val repository = payload as Repository?
                if (!observer.items.toList().isEmpty()) {
                    // A null repository throws only when observer.items is non-empty.
                    Objects.requireNonNull(repository)
                }
            }

            26 -> {
                (owner as SessionOwner).target().forward(payload as SessionValue?)
            }

            27 -> {
                releaseSession()
            }

            // Reads source.future.value and passes it to callback.onSuccess.
            28 -> {
                val callback = payload as FutureCallback
                val source = owner as FutureSource
                // ExecutionException and InterruptedException go to callback.onFailure. Other
                // exceptions propagate to the caller of run().
                try {
                    callback.onSuccess(source.future.value)
                } catch (exception: ExecutionException) {
                    callback.onFailure(exception)
                } catch (exception: InterruptedException) {
                    callback.onFailure(exception)
                }
            }

            else -> {
                // Waits for the surface to terminate. On success it logs the used and total
                // surface counts. On failure it logs the stack-trace string it was given and
                // rethrows as IllegalArgumentException with the surface state.
                val surface = owner as DeferrableSurface
                val stackTrace = payload as String?
                try {
                    // This blocks until surface.terminationFuture completes. Success decrements the
                    // shared counter usedCount and logs termination.
                    surface.terminationFuture.get()
                    surface.logCounts(DeferrableSurface.usedCount.decrementAndGet(), DeferrableSurface.totalCount.get(), "Surface terminated")
                } catch (exception: Exception) {
                    Logger.e("DeferrableSurface",
                        "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace)
                    synchronized(surface.lock) {
                        val closed = surface.closed
                        val useCount = surface.useCount
                        val message = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            surface, closed, useCount)
                        // The failure is rethrown with the closed flag and use count read under
                        // surface.lock, so both come from one consistent moment.
                        throw IllegalArgumentException(message, exception)
                    }
                }
            }
        }
    }
}
