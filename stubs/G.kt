// Stand-in for the camera library's camera, executor, image, listener and key classes (package G).
package G

import android.os.HandlerThread
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class A_2(val g: k0.c_2, val d: Executor, val f: HandlerThread?)

interface F0_2 {
    fun a()
}

class Q0_2

class i0_2 : Exception()

interface p0_2 : AutoCloseable

class r_2(val i: ExecutorService) : Executor {
    val h = Any()

    override fun execute(command: Runnable) = i.execute(command)
}

class t_2(val a: String)

interface u0_2

interface x0 {
    fun a(value: Q0_2?)
}
