/*
 * Checks in-call commands on a connected call from s1 to t1. Mute turns off the mic and sends t1 a
 * mute signal, hold stops sending and shows On hold, and end marks the call ended on the server.
 * Registering a VoIP token then stores it for the manager's session.
 */
package calls

import com.selvario.calls.CallCommand
import com.selvario.calls.CallFormatter
import com.selvario.calls.CallState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import testsupport.TestApp

class CallCommandsTest {
    @Test
    fun `mute, hold and end a call, and register a VoIP token`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            val (live, transport) = app.connectedCall(manager, app.otherUser("t1"))
            // held is the server's record of the call, with its signals and view.
            val held = app.stub.calls[live.callId]!!
            assertTrue(transport.micOn && transport.sending)

            manager.onCommand(CallCommand.Mute(live.callId, true))
            assertTrue(manager.getCallState().value!!.muted)
            assertFalse(transport.micOn)
            assertTrue(held.signals.any { it.kind == "mute" && it.data.muted == true && it.to == "t1" })

            manager.onCommand(CallCommand.Hold(live.callId, true))
            assertEquals("On hold", CallFormatter.statusText(manager.getCallState().value!!, 5))
            assertFalse(transport.sending)

            manager.onCommand(CallCommand.End(live.callId))
            assertEquals(CallState.ENDED, manager.getCallState().value!!.phase)
            assertEquals("ended", held.view.state)

            // The token is stored against the manager's session id, with bundle id app.
            assertTrue(manager.registerVoip("voip-token-1").ok().saved)
            val device = app.stub.voip[manager.sessionId]!!
            assertEquals("voip-token-1", device.voipToken)
            assertEquals("app", device.bundleId)
        }
    }
}
