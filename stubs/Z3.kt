// Stand-in for the plugin channel's event sink.
package Z3

fun interface g_2 {
    fun b(event: Any?)
}
