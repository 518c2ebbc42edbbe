// Stand-in for the request tracking library: requests, their state, handles and the tracker (package H3).
package H3

import A.j2_2

class g_2(val e: Runnable, var f: f_2?)

class f_2(val b: Runnable, val a: j2_2?, private val key: String?) {
    fun a() = key
}

fun interface e {
    fun j(): Boolean
}

abstract class i_2 {
    val l = HashSet<g_2>()
    val m = HashSet<g_2>()
    val n = HashMap<String, g_2>()

    abstract fun f(request: g_2)
}
