// Stand-in for the Kotlin runtime's pair and lazy value under their compiled names.
package l4

typealias f_2<A, B> = Pair<A, B>

class j_2(initializer: () -> Any?) {
    private val lazy = lazy(initializer)

    val value: Any?
        get() = lazy.value

    fun a() = lazy.isInitialized()
}
