/*
 * Drives two call flows end to end against the stub server. In the first, the signed-in user
 * places a call, and the other user's client rings and answers it. In the second, the signed-in
 * user answers a call the other user starts. Signalling arrives asynchronously, so each step waits
 * with eventually for the manager's call state or the stub's stored call record to reach the next
 * phase. The stub record is then checked for what the caller sent: state, ICE candidates,
 * heartbeats and a quality report.
 */
package calls

import com.selvario.calls.CallCommand
import com.selvario.calls.CallConnection
import com.selvario.calls.CallFormatter
import com.selvario.calls.CallState
import com.selvario.calls.IceConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.StubCallTransport
import testsupport.TestApp
import testsupport.eventually

class CallPlaceTest {
    @Test
    fun `a placed call rings, is answered, connects, beats, reports quality and hangs up`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            // A short heartbeat interval, so at least two beats reach the stub within the wait
            // below.
            manager.heartbeatMs = 200
            val teacher = app.otherUser("t1")
            // place gives a nullable result; !! makes a missing call fail the test at once.
            val placed = manager.place("t1", null)!!
            assertEquals(CallState.OUTGOING, placed.phase)
            assertEquals("Tara Teacher", placed.name)
            assertEquals("ringing", app.stub.calls[placed.callId]!!.view.state)

            // The callee's client reports ringing under its own device id. The caller learns of it
            // only through the realtime channel, hence the wait on the status text.
            teacher.ringCall(placed.callId, "t1-dev").ok()
            eventually { manager.getCallState().value?.takeIf { CallFormatter.statusText(it, 0) == "Ringing…" } }
            // The callee reads the caller's offer from the stub and answers it with SDP made by
            // answerTo, as its own engine would.
            val offer = teacher.fetchCall(placed.callId).ok().signal!!.offer!!
            teacher.answerCall(placed.callId, "t1-dev", answerTo(offer)).ok()
            val live = eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ACTIVE } }
            assertTrue(live.sinceMs != null)

            val held = app.stub.calls[placed.callId]!!
            eventually { held.view.takeIf { it.state == "active" } }
            // A server-reflexive candidate must have reached the stub, so candidate gathering ran
            // on the stub transport.
            eventually { held.signal.candidates.takeIf { c -> c.any { "srflx" in it.candidate } } }
            eventually { held.beats.takeIf { it >= 2 } }

            // The ENDED state and the stub's ended view are read without waiting, while the
            // quality report is waited for and must carry a setup time.
            manager.onCommand(CallCommand.End(placed.callId))
            val ended = manager.getCallState().value!!
            assertEquals(CallState.ENDED, ended.phase)
            assertTrue(ended.endText!!.startsWith("Call ended"))
            assertEquals("ended", held.view.state)
            assertTrue(eventually { held.quality.firstOrNull() }.setupMs != null)
        }
    }

    @Test
    fun `an incoming call is answered here and connects`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("t1")
            // A long restart delay keeps the link from renegotiating while this call connects.
            manager.restartAfterMs = 60_000
            // The caller's offer comes from a separate CallConnection on its own stub transport,
            // outside this app's manager.
            val offer = CallConnection(StubCallTransport()).createOffer(IceConfig(), false)
            val placed = app.otherUser("s1").startCall("t1", null, "app", "c1", "s1-dev", offer).ok().call
            // An incoming call shows first as PREPARING on the callee side; the answer is sent
            // only once it is seen.
            eventually { manager.getCallState().value?.takeIf { it.phase == CallState.PREPARING } }
            manager.onCommand(CallCommand.Answer(placed.id))
            eventually { manager.getCallState().value?.takeIf { it.phase == CallState.ACTIVE } }
            // The stub records who answered, and it must be this app's user.
            assertEquals("t1", eventually { app.stub.calls[placed.id]!!.view.takeIf { it.state == "active" } }.answeredBy?.userId)
        }
    }
}
