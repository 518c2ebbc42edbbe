// Stand-in for the camera library's repository, sessions, observers, futures and surfaces.
package camera.session

import androidx.lifecycle.z_2
import camera.Logger
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plain holders for repository, session and future values; each DeferrableSurface construction
 * raises both shared counters, and FutureValue.value blocks in Future.get.
 */
class Repository(val entries: HashMap<EntryKey, Any?>) {
    val lock = Any()
}

class EntryKey(val id: String)

class Controller(val repository: Repository)

class Observer(val items: Collection<Any?>)

interface Session {
    fun owner(): SessionOwner
}

interface SessionOwner {
    fun target(): Target

    interface Target {
        fun forward(value: z_2?)

        fun forward(value: SessionValue?)
    }
}

class SessionValue

interface FutureCallback {
    fun onSuccess(value: Any?)

    fun onFailure(throwable: Throwable)
}

class FutureSource(val future: FutureValue) {
    class FutureValue(private val future: Future<*>) {
        val value: Any?
            get() = future.get()
    }
}

class DeferrableSurface(val useCount: Int, val closed: Boolean, val terminationFuture: Future<*>) {
    val lock = Any()

    init {
        totalCount.incrementAndGet()
        usedCount.incrementAndGet()
    }

    fun logCounts(used: Int, total: Int, message: String) {
        Logger.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]($this)")
    }

    companion object {
        val totalCount = AtomicInteger()
        val usedCount = AtomicInteger()
    }
}
