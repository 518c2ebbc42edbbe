// Stand-in for the camera library's sessions, observers, futures and surfaces (package M).
package M

import A.h1_2
import androidx.lifecycle.z_2
import camera.Logger
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

interface A0_2 {
    fun b(value: Any?)

    fun a(throwable: Throwable)
}

interface G_2 {
    fun G(): Target

    interface Target {
        fun j(value: z_2?)

        fun f(value: L_2?)
    }
}

interface I_2 {
    fun j(): G_2
}

class L_2

class M_2(val a: h1_2)

class O_2(val k: Collection<Any?>)

class b0_2(val h: FutureValue) {
    class FutureValue(private val future: Future<*>) {
        val i: Any?
            get() = future.get()
    }
}

class g0_2(val b: Int, val c: Boolean, val e: Future<*>) {
    val a = Any()

    init {
        l.incrementAndGet()
        m.incrementAndGet()
    }

    fun e(used: Int, total: Int, message: String) {
        Logger.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]($this)")
    }

    companion object {
        val l = AtomicInteger()
        val m = AtomicInteger()
    }
}

interface q0_2 {
    fun c(listener: D2.l_2)

    fun c(listener: G.u0_2)
}
