// Stand-in for the plugin channel's method call of the image compression plugin and its error reply.
package H1

class c_2(val e: Call, val reply: channel.Reply) {
    fun a(bytes: ByteArray) {
        reply.success(bytes)
    }

    class Call(val b: List<Any>)
}

object e {
    fun b(handler: c_2, code: String, message: String) {
        handler.reply.error(code, message, null)
    }
}
