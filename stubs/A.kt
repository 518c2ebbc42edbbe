// Stand-in for the camera library's saved capture callback, repository and handle (package A).
package A

import G.t_2

class h1_2(val g: HashMap<t_2, Any?>) {
    val a = Any()
}

class j2_2(val i: H3.e)
