// Stand-in for the resource a camera graph closes.
package E

fun interface j_2 {
    fun b()
}
