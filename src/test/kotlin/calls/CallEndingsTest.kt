/*
 * Covers the ways a call ends without talk: calls switched off for the callee, a decline, no
 * answer before the ring limit, and an answer whose description never gives a link. eventually
 * polls the manager's call state until the wanted ended state appears.
 */
package calls

import com.selvario.calls.CallEndReason
import com.selvario.calls.CallState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import testsupport.TestApp
import testsupport.eventually

class CallEndingsTest {
    @Test
    fun `a refusal, a decline and a call nobody answers`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            // Calling s2 gives null plus a notice, and no call record is made on the server.
            assertNull(manager.place("s2", null))
            val notice = manager.notice.value!!
            assertEquals("calls_off", notice.code)
            assertEquals("Calls are switched off", notice.text)
            assertEquals(0, app.stub.calls.size)

            val declined = manager.place("t1", null)!!
            app.otherUser("t1").declineCall(declined.callId).ok()
            val seen = eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ENDED } }
            assertEquals(CallEndReason.DECLINED, seen.end)
            assertEquals("Declined", seen.endText)

            // A 2 s ring limit on the server makes the unanswered call end as missed.
            app.stub.ringSeconds = 2
            val unanswered = manager.place("t1", null)!!
            // Also matches on callId, since the declined call's ended state may still be current.
            val gone = eventually { manager.getCallState().value?.takeIf { it.callId == unanswered.callId && it.phase == CallState.ENDED } }
            assertEquals(CallEndReason.NO_ANSWER, gone.end)
            assertEquals("No answer", gone.endText)
            assertEquals("missed", app.stub.calls[unanswered.callId]!!.view.state)
        }
    }

    @Test
    fun `a call that is answered but never connects could not connect`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            // Restart is set far beyond give-up, so the 1 s give-up ends the call first and the
            // server marks it failed.
            manager.restartAfterMs = 60_000
            manager.giveUpAfterMs = 1_000
            val placed = manager.place("t1", null)!!
            // The callee's answer is no usable description, so the link never comes up.
            app.otherUser("t1").answerCall(placed.callId, "t1-dev", "no description").ok()
            val ended = eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ENDED } }
            assertEquals("Could not connect", ended.endText)
            assertEquals("failed", app.stub.calls[placed.callId]!!.view.state)
        }
    }
}
