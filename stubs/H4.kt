// Stand-in for the coroutine library's job and scope (package H4).
package H4

import java.util.concurrent.CancellationException

interface p0_2 {
    fun a(cause: CancellationException?)
}

class A_2(val a: p0_2)

object E_2 {
    fun f(scope: A_2) {
        scope.a.a(null)
    }
}
