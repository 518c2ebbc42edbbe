// Stand-in for the request tracking library: requests, their state, handles and the tracker.
package tracking

class Request(val start: Runnable, var state: RequestState?)

class RequestState(val prepare: Runnable, val handle: Handle?, val key: String?)

class Handle(val lease: Lease)

fun interface Lease {
    fun isHeld(): Boolean
}

abstract class RequestTracker {
    val finished = HashSet<Request>()
    val running = HashSet<Request>()
    val keyed = HashMap<String, Request>()

    abstract fun onFinished(request: Request)
}
