// Stand-in for the camera presence tracker and camera id source (package r).
package r

import H4.p0_2
import java.util.concurrent.atomic.AtomicBoolean

class d_2(var f: Boolean, var c: Any?, var e: Int, val d: MutableCollection<*>) {
    val b = Any()
}

class K_2(val o: AtomicBoolean, var p: p0_2?)
