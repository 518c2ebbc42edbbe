// Stand-in for the camera presence tracker and camera id source (package r).
package r

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

class d_2(var f: Boolean, var c: Any?, var e: Int, val d: MutableCollection<*>) {
    val b = Any()
}

class K_2(val o: AtomicBoolean, var p: Job?)
