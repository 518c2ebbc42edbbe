package app.dispatch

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

    private fun scopeOwner(name: String) = z4.o_2(CoroutineScope(Job().apply { invokeOnCompletion { got.add(name) } }))

    private fun step(name: String) = object : G.F0_2 {
        override fun a() {
            got.add(name)
        }
    }

    @Test
    fun scopesSinksAndStepsGetTheirCalls() {
        dispatch(0, scopeOwner("owner"), scopeOwner("payload"))
        dispatch(1, SinkHolder(sink), "forwarded")
        dispatch(4, step("first"), step("second"))
        dispatch(4, step("alone"), null)
        dispatch(18, EventStream(sink), "event")
        dispatch(18, EventStream(null), "unheard")
        assertEquals(listOf("owner", "payload", "forwarded", "first", "second", "alone", "event"), got)
    }

    @Test
    fun listenersValuesAndRepliesReachTheirTargets() {
        val listeners = object : M.q0_2 {
            override fun c(listener: D2.l_2) {
                got.add(listener)
            }

            override fun c(listener: G.u0_2) {
                got.add(listener)
            }
        }
        val first = object : D2.l_2 {}
        val second = object : G.u0_2 {}
        dispatch(2, first, listeners)
        dispatch(5, second, listeners)
        val value = G.Q0_2()
        dispatch(6, object : G.x0 {
            override fun a(value: G.Q0_2?) {
                got.add(value)
            }
        }, value)
        val reply = RecordingReply()
        dispatch(8, reply, "done")
        dispatch(8, null, "nobody")
        val target = object : M.G_2.Target {
            override fun j(value: androidx.lifecycle.z_2?) {
                got.add(value)
            }

            override fun f(value: M.L_2?) {
                got.add(value)
            }
        }
        val owner = object : M.G_2 {
            override fun G() = target
        }
        val lifecycle = androidx.lifecycle.z_2()
        val session = M.L_2()
        dispatch(24, object : M.I_2 {
            override fun j() = owner
        }, lifecycle)
        dispatch(26, owner, session)
        assertEquals(listOf(first, second, value, lifecycle, session), got)
        assertEquals(listOf<Any?>("done"), reply.got)
    }
}
