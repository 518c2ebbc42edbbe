// Stand-in for the camera library's saved capture callback, repository (package A).
package A

import G.t_2

class h1_2(val g: HashMap<t_2, Any?>) {
    val a = Any()
}
