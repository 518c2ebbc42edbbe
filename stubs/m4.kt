// Stand-in for the Kotlin runtime's collection helpers under their compiled names.
package m4

object v_2 {
    fun e(vararg pairs: Pair<String, Any?>) = mapOf(*pairs)
}

object k_2 {
    fun E(items: Iterable<*>) = items.toList()
}
