// Stand-in for the camera presence source: stop flag, tracker, id source and lazily made graph.
package k0

import java.util.concurrent.atomic.AtomicBoolean

class c_2(val j: AtomicBoolean, val e_2: r.d_2, val f: r.K_2, val a: Lazy<z.x_2>)
