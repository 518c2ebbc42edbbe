// Stand-in for the camera library's camera, executor, image, listener and key classes (package G).
package G

interface F0_2 {
    fun a()
}

class Q0_2

class t_2(val a: String)

interface u0_2

interface x0 {
    fun a(value: Q0_2?)
}
