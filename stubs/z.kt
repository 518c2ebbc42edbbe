// Stand-in for the camera graph: closing it closes the resource held in a.e_2.
package z

import java.util.concurrent.atomic.AtomicReference

class x_2(val a: Holder, var d: Boolean) {
    val c = Any()

    class Holder(val e_2: AtomicReference<E.j_2>)
}
