/*
 * Checks dispatch kinds that only hand a value on to a target: cancelling coroutine scopes,
 * forwarding to an event sink, running steps, registering listeners, delivering values and
 * replies, and forwarding session values. Every target appends to got, and one assertion per test
 * compares the whole list, so both delivery and order are checked.
 */
package app.dispatch

import androidx.lifecycle.z_2
import camera.CameraListener
import camera.Listener
import camera.ListenerHost
import camera.Receiver
import camera.ScopeOwner
import camera.Step
import camera.Value
import camera.session.Session
import camera.session.SessionOwner
import camera.session.SessionValue
import channel.EventSink
import channel.EventStream
import channel.SinkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwardingTest {
    private val got = ArrayList<Any?>()

    private val sink = EventSink { got.add(it) }

    /**
     * Cancelling or completing the scope's job appends the name, which is how a cancelled scope
     * shows up in got.
     */
    private fun scopeOwner(name: String) = ScopeOwner(CoroutineScope(Job().apply { invokeOnCompletion { got.add(name) } }))

    private fun step(name: String) = object : Step {
        override fun run() {
            got.add(name)
        }
    }

    @Test
    fun scopesSinksAndStepsGetTheirCalls() {
        // Both scopes must be cancelled, the owner's first.
        dispatch(0, scopeOwner("owner"), scopeOwner("payload"))
        dispatch(1, SinkHolder(sink), "forwarded")
        // The owner step runs before the payload step; with a null payload only the owner runs.
        dispatch(4, step("first"), step("second"))
        dispatch(4, step("alone"), null)
        dispatch(18, EventStream(sink), "event")
        // With no sink the event is dropped without an exception.
        dispatch(18, EventStream(null), "unheard")
        assertEquals(listOf("owner", "payload", "forwarded", "first", "second", "alone", "event"), got)
    }

    @Test
    fun listenersValuesAndRepliesReachTheirTargets() {
        val listeners = object : ListenerHost {
            override fun addListener(listener: Listener) {
                got.add(listener)
            }

            override fun addListener(listener: CameraListener) {
                got.add(listener)
            }
        }
        val first = object : Listener {}
        val second = object : CameraListener {}
        // The listener is the owner and the host is the payload; each kind must call the matching
        // addListener overload.
        dispatch(2, first, listeners)
        dispatch(5, second, listeners)
        val value = Value()
        dispatch(6, object : Receiver {
            override fun receive(value: Value?) {
                got.add(value)
            }
        }, value)
        val reply = RecordingReply()
        dispatch(8, reply, "done")
        // A null reply must be skipped without throwing.
        dispatch(8, null, "nobody")
        val target = object : SessionOwner.Target {
            override fun forward(value: z_2?) {
                got.add(value)
            }

            override fun forward(value: SessionValue?) {
                got.add(value)
            }
        }
        val owner = object : SessionOwner {
            override fun target() = target
        }
        val lifecycle = z_2()
        val session = SessionValue()
        // Kind 24 reaches the target through the session's owner, while kind 26 reaches it
        // straight from the owner.
        dispatch(24, object : Session {
            override fun owner() = owner
        }, lifecycle)
        dispatch(26, owner, session)
        assertEquals(listOf(first, second, value, lifecycle, session), got)
        assertEquals(listOf<Any?>("done"), reply.got)
    }
}
