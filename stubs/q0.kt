// Stand-in for the concurrent library's completer.
package q0

interface i_2 {
    fun a(value: Any?)
}
