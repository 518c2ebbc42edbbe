// Stand-in for the plugin channel's reply: b on success, a on error.
package Y3

interface r_2 {
    fun b(result: Any?)

    fun a(code: String, message: String?, details: Any?)
}
