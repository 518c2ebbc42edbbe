// Stand-in for the plugin channel: a call's reply, an event sink and the holders of a sink.
package channel

interface Reply {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}

fun interface EventSink {
    fun success(event: Any?)
}

// sink is null while nobody listens.
class EventStream(var sink: EventSink?)

class SinkHolder(val sink: EventSink)
