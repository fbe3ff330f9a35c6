/*
 * Breaks the stub transport of a connected call twice. With a short restart delay, the first
 * failure puts the call in RECONNECTING and makes the caller send new offers. The test answers
 * them as the callee would until the call is ACTIVE again. The thresholds are then swapped so the
 * give-up delay is the short one, and a disconnect ends the call as LOST, both locally and on the
 * stub.
 */
package calls

import com.selvario.calls.CallEndReason
import com.selvario.calls.CallState
import com.selvario.calls.SignalData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import testsupport.TestApp
import testsupport.eventually

class CallRestartTest {
    @Test
    fun `a lost link restarts negotiation and recovers, then ends as lost when it does not`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            // Restart after 1 s of failure, and give up only after a minute, so recovery is what
            // this phase tests.
            manager.restartAfterMs = 1_000
            manager.giveUpAfterMs = 60_000
            val teacher = app.otherUser("t1")
            val (live, transport) = app.connectedCall(manager, teacher)
            val held = app.stub.calls[live.callId]!!

            transport.fail()
            eventually { manager.getCallState().value?.takeIf { it.phase == CallState.RECONNECTING } }
            // How many restart offers have been answered so far, so each new offer gets exactly
            // one answer.
            var answered = 0
            eventually {
                // Answer each new restart offer, as the callee's device would, until the call is back.
                val offers = synchronized(app.stub) { held.signals.filter { it.kind == "offer" && it.to == "t1" } }
                if (offers.size > answered) {
                    answered = offers.size
                    teacher.sendSignal(live.callId, "t1-dev", "answer", SignalData(sdp = answerTo(offers.last().data.sdp!!))).ok()
                }
                manager.getCallState().value?.takeIf { it.phase == CallState.ACTIVE }
            }
            assertTrue(answered >= 1)

            // A restart would now not come for a minute, so the 1 s give-up limit is reached
            // first.
            manager.restartAfterMs = 60_000
            manager.giveUpAfterMs = 1_000
            transport.fail("disconnected")
            val ended = eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ENDED } }
            assertEquals(CallEndReason.LOST, ended.end)
            assertTrue(ended.endText!!.startsWith("The connection was lost"))
            assertEquals("lost", held.view.endReason)
        }
    }
}
