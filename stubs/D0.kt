// Stand-in for the camera library's precondition helper.
package D0

object d_2 {
    fun g(message: String, condition: Boolean) {
        check(condition) { message }
    }
}
