// Stand-in for the plugin channel's method call of the image compression plugin and its error reply.
package H1

class c_2(val e: Call, val reply: Y3.r_2) {
    fun a(bytes: ByteArray) {
        reply.b(bytes)
    }

    class Call(val b: List<Any>)
}

object e {
    fun b(handler: c_2, code: String, message: String) {
        handler.reply.a(code, message, null)
    }
}
