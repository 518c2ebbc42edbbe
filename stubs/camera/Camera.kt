// Stand-in for the camera library: the camera and its executor, the presence source it stops (tracker,
// camera id source, lazily made graph), the completer of the stop, and the library's logging, thread
// and precondition checks through android.util.Log and Looper.
package camera

import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class Camera(val presence: PresenceSource, val executor: Executor, val thread: HandlerThread?)

class CameraExecutor(val service: ExecutorService) : Executor {
    val lock = Any()

    override fun execute(command: Runnable) = service.execute(command)
}

class PresenceSource(val stopped: AtomicBoolean, val tracker: PresenceTracker, val idSource: CameraIdSource,
                     val graph: Lazy<CameraGraph>)

class PresenceTracker(var active: Boolean, var current: Any?, var count: Int, val entries: MutableCollection<*>) {
    val lock = Any()
}

class CameraIdSource(val collecting: AtomicBoolean, var job: Job?)

class CameraGraph(val holder: Holder, var closed: Boolean) {
    val lock = Any()

    class Holder(val resource: AtomicReference<GraphResource>)
}

// The resource that closing a graph closes.
fun interface GraphResource {
    fun close()
}

interface Completer {
    fun set(value: Any?)
}

object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable?) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}

object Threads {
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

object Preconditions {
    fun checkState(message: String, condition: Boolean) {
        check(condition) { message }
    }
}

// The caller's values that DispatchRunnable hands on: listeners, steps, delivered values and the
// owner of a coroutine scope.
interface Listener

interface CameraListener

interface ListenerHost {
    fun addListener(listener: Listener)

    fun addListener(listener: CameraListener)
}

interface Step {
    fun run()
}

class Value

interface Receiver {
    fun receive(value: Value?)
}

class ScopeOwner(val scope: CoroutineScope)
