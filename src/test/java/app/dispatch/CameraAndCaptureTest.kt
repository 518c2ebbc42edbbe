/*
 * Drives dispatch kinds through several targets: camera teardown, request tracking, capture
 * callbacks, repository removal, observers, the session registry, future results and surface
 * termination. Every hook appends to events: job completion, graph resource close, the completer,
 * the saved callback and the path reply. An assertion on events therefore checks both which
 * effects happened and in what order. JUnit makes a new instance for each test method, so these
 * fields and events start fresh every time. Only DeferrableSurface's counters are static, so they
 * are read as a baseline.
 */
package app.dispatch

import android.graphics.Bitmap
import android.os.HandlerThread
import camera.Camera
import camera.CameraExecutor
import camera.CameraGraph
import camera.CameraIdSource
import camera.Completer
import camera.GraphResource
import camera.PresenceSource
import camera.PresenceTracker
import camera.capture.CaptureException
import camera.capture.CapturedImage
import camera.capture.OutputFileResults
import camera.capture.PathReply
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
import camera.session.SessionRegistry
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tracking.Handle
import tracking.Request
import tracking.RequestState
import tracking.RequestTracker

@RunWith(RobolectricTestRunner::class)
class CameraAndCaptureTest {
    private val events = ArrayList<Any?>()

    /**
     * Completing or cancelling this job appends "cancelled". Tests hand it to objects and expect
     * it cancelled only when a teardown or the removal of the last session reaches it.
     */
    private val job = Job().apply { invokeOnCompletion { events.add("cancelled") } }

    /**
     * Ignores the value and appends "completed", so the number of such entries counts how often a
     * teardown finished.
     */
    private val completer = object : Completer {
        override fun set(value: Any?) {
            events.add("completed")
        }
    }

    /**
     * The graph's resource appends "closed" when it is closed; passing true builds a graph that is
     * already marked closed.
     */
    private fun graph(closed: Boolean) = CameraGraph(CameraGraph.Holder(AtomicReference(GraphResource { events.add("closed") })), closed)

    /**
     * Arms every piece: the tracker is active with one entry, the id source is collecting with the
     * shared job, the graph is made, the handler thread runs and the executor is live. One
     * teardown must reset all of them. The order cancelled, closed, completed shows the job is
     * cancelled before the graph closes and the completer is set last.
     */
    @Test
    fun cameraTeardownRunsOnceAndCompletes() {
        val tracker = PresenceTracker(true, "camera", 3, arrayListOf("id"))
        val idSource = CameraIdSource(AtomicBoolean(true), job)
        val graph = graph(false)
        val lazyGraph = lazy { graph }
        // Forces creation of the graph; the next test shows that teardown leaves a graph that was
        // never made untouched.
        lazyGraph.value
        val thread = HandlerThread("camera")
        thread.start()
        val service = Executors.newSingleThreadExecutor()
        val camera = Camera(PresenceSource(AtomicBoolean(), tracker, idSource, lazyGraph), CameraExecutor(service), thread)
        dispatch(3, camera, completer)
        assertEquals(listOf(false, null, 0, true), listOf(tracker.active, tracker.current, tracker.count, tracker.entries.isEmpty()))
        assertEquals(listOf(false, null), listOf(idSource.collecting.get(), idSource.job))
        assertTrue(graph.closed && service.isShutdown)
        // Waits at most 5 seconds. The thread ends only if teardown quit it; otherwise isAlive
        // stays true and the test fails.
        thread.join(5000)
        assertFalse(thread.isAlive)
        // Re-arms the tracker. The second dispatch must leave it alone yet still set the
        // completer, so teardown happens once per camera while every call completes.
        tracker.active = true
        dispatch(3, camera, completer)
        assertTrue(tracker.active)
        assertEquals(listOf("cancelled", "closed", "completed", "completed"), events)
    }

    /**
     * Here the id source is not collecting and the executor drops its commands. Events hold only
     * "completed": the job is not cancelled, and nothing is closed because the lazy graph stays
     * uninitialized. A graph that exists but is already closed makes teardown throw instead.
     */
    @Test
    fun cameraTeardownLeavesUnmadeGraphAndFailsOnClosedOne() {
        fun camera(lazyGraph: Lazy<CameraGraph>) = Camera(
            PresenceSource(AtomicBoolean(), PresenceTracker(true, null, 0, ArrayList<Any>()), CameraIdSource(AtomicBoolean(false), job), lazyGraph),
            Executor {}, null)
        val unmade = lazy { graph(false) }
        dispatch(3, camera(unmade), completer)
        assertFalse(unmade.isInitialized())
        assertEquals(listOf("completed"), events)
        val closed = lazy { graph(true) }
        closed.value
        assertThrows(IllegalStateException::class.java) { dispatch(3, camera(closed), completer) }
    }

    /**
     * Kind 9 must store the state in the request and run prepare before start. Kind 10 then
     * finishes tracked requests, and only a request whose handle's lease is still held keeps its
     * key.
     */
    @Test
    fun requestTrackingStoresStateAndFinishesInOrder() {
        val state = RequestState({ events.add("prepare") }, null, "key")
        val started = Request({ events.add("start") }, null)
        dispatch(9, started, state)
        assertEquals(listOf("prepare", "start"), events)
        assertEquals(state, started.state)

        val tracker = object : RequestTracker() {
            override fun onFinished(request: Request) {
                events.add(request)
            }
        }
        fun request(key: String, handle: Handle?) = Request({}, RequestState({}, handle, key)).also {
            tracker.running.add(it)
            tracker.keyed[key] = it
        }
        val held = request("held", Handle { true })
        val released = request("released", Handle { false })
        val gone = request("gone", null)
        // Drops the prepare and start entries so that events hold only onFinished reports.
        events.clear()
        dispatch(10, tracker, held)
        dispatch(10, tracker, released)
        dispatch(10, tracker, gone)
        assertEquals(setOf(held, released, gone), tracker.finished)
        assertTrue(tracker.running.isEmpty())
        assertEquals(setOf("held"), tracker.keyed.keys)
        // Each finish reports the given request, then every request finished before it: held; then
        // released, held; then gone, held, released. That last pair comes out of a HashSet, so it
        // is compared as a set.
        assertEquals(listOf(held, released, held, gone), events.take(4))
        assertEquals(setOf(held, released), events.drop(4).toSet())
    }

    private val reply = PathReply { events.add(it) }

    private val saved = object : SavedCallback(File("photo.jpg"), reply) {
        override fun onError(error: CaptureException?) {
            events.add(error)
        }

        override fun onPostviewBitmapAvailable(bitmap: Bitmap?) {
            events.add(bitmap)
        }

        override fun onImageCaptured(image: CapturedImage?) {
            events.add(image)
        }
    }

    /**
     * Runs each command inline after appending "executor", so every delivery through the executor
     * shows up as that marker followed by the value.
     */
    private val capture = TakePicture({ events.add("executor"); it.run() }, saved)

    /**
     * done picks a capture future that is already completed or one that never completes.
     */
    private fun request(done: Boolean) =
        ProcessingRequest(1, RequestCallback(capture, if (done) CompletableFuture.completedFuture(null) else CompletableFuture<Any>()))

    private class Image : CapturedImage {
        var closed = false

        override fun close() {
            closed = true
        }
    }

    /**
     * While the capture future is pending, the postview bitmap still gets through, but kinds 12 to
     * 14 throw. Once an image reaches a done request, the callback is finished. The later bitmap,
     * file results and error then add no events and do not throw, and the repeated image ends up
     * closed rather than delivered.
     */
    @Test
    fun captureResultsReachSavedCallbackUntilFinished() {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val image = Image()
        val pending = request(false)
        dispatch(11, pending, bitmap)
        for (kind in 12..14) {
            assertThrows(IllegalStateException::class.java) { dispatch(kind, pending, null) }
        }
        val request = request(true)
        dispatch(12, request, image)
        assertTrue(request.callback.finished)
        dispatch(11, request, bitmap)
        dispatch(13, request, OutputFileResults())
        dispatch(14, request, CaptureException())
        dispatch(12, request, image)
        assertTrue(image.closed)
        assertEquals(listOf("executor", bitmap, "executor", image), events)

        // With fresh done requests, an error goes to onError, and file results send the output
        // file's absolute path to the path reply. Each goes through the executor.
        val error = CaptureException()
        dispatch(14, request(true), error)
        dispatch(13, request(true), OutputFileResults())
        assertEquals(listOf("executor", error, "executor", File("photo.jpg").absolutePath), events.drop(4))
        // This executor never runs a command, so the IllegalStateException for the null callback
        // must be thrown on the calling thread.
        assertThrows(IllegalStateException::class.java) { dispatch(16, TakePicture(Executor {}, null), error) }
        assertThrows(NullPointerException::class.java) { dispatch(17, capture, null) }

        // Kind 15 must remove the given callback from the in-flight collection.
        val inFlight = PendingCallbacks(mutableListOf(request.callback))
        dispatch(15, inFlight, request.callback)
        assertTrue(inFlight.callbacks.isEmpty())
    }

    /**
     * EntryKey has no equals, so the map keeps both "a" keys as separate entries. The fresh key
     * passed in matches neither by identity, yet both entries go, so removal must compare ids.
     */
    @Test
    fun repositoryObserverAndSessionRules() {
        val repository = Repository(hashMapOf(EntryKey("a") to 1, EntryKey("a") to 2, EntryKey("b") to 3))
        dispatch(23, Controller(repository), setOf(EntryKey("a")))
        assertEquals(listOf("b"), repository.entries.keys.map { it.id })

        // An empty observer ignores the null payload, while one with items must dereference it.
        dispatch(25, Observer(emptyList()), null)
        assertThrows(NullPointerException::class.java) { dispatch(25, Observer(listOf(1)), null) }

        // owner() throws, which proves that kind 27 never asks a removed session for its owner.
        val first = object : Session {
            override fun owner() = error("unused")
        }
        val last = object : Session {
            override fun owner() = error("unused")
        }
        val registry = SessionRegistry(hashSetOf(first, last), job, "d")
        // Removing one of two sessions keeps job and d. Removing the last clears both and cancels
        // the job.
        dispatch(27, registry, first)
        assertEquals(listOf(job, "d"), listOf(registry.job, registry.d))
        dispatch(27, registry, last)
        assertEquals(listOf(null, null, "cancelled"), listOf(registry.job, registry.d) + events)
    }

    /**
     * A failed future reaches onFailure as an ExecutionException, not as the IOException inside
     * it. With the interrupt flag set, get() on the never-completed future throws
     * InterruptedException at once instead of blocking the test forever.
     */
    @Test
    fun futureResultsReachCallback() {
        val callback = object : FutureCallback {
            override fun onSuccess(value: Any?) {
                events.add(value)
            }

            override fun onFailure(throwable: Throwable) {
                events.add(throwable)
            }
        }
        fun source(future: CompletableFuture<*>) = FutureSource(FutureSource.FutureValue(future))
        dispatch(28, source(CompletableFuture.completedFuture("value")), callback)
        dispatch(28, source(CompletableFuture.failedFuture<Any>(IOException())), callback)
        Thread.currentThread().interrupt()
        dispatch(28, source(CompletableFuture<Any>()), callback)
        assertEquals("value", events[0])
        assertTrue(events[1] is ExecutionException && events[2] is InterruptedException)
    }

    @Test
    fun surfaceMonitorCountsDownOrThrows() {
        // usedCount is static and shared across tests, so it is read as a baseline. The
        // constructor adds one, and terminating the surface must take it back off.
        val inUse = DeferrableSurface.usedCount.get()
        dispatch(29, DeferrableSurface(1, false, CompletableFuture.completedFuture(null)), "trace")
        assertEquals(inUse, DeferrableSurface.usedCount.get())
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").single().msg.startsWith("Surface terminated"))
        // With a failed termination future, the exception message must carry the surface's
        // toString, its closed flag and its use count.
        val surface = DeferrableSurface(3, true, CompletableFuture.failedFuture<Any>(IOException()))
        val thrown = assertThrows(IllegalArgumentException::class.java) { dispatch(99, surface, "trace") }
        assertEquals("DeferrableSurface $surface [closed: true, use_count: 3] terminated with unexpected exception.", thrown.message)
    }
}
