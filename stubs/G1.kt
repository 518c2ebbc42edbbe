// Stand-in for the image compression plugin's settings: j is its debug flag.
package G1

object a_2 {
    val j = false
}
