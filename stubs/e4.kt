// Stand-in for the camera plugin's saved-file reply and the helper that answers it.
package e4

fun interface W_2 {
    fun a(path: String)
}

object C0_2 {
    fun b(path: String, reply: W_2?) {
        reply?.a(path)
    }
}
