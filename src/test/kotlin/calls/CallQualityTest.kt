/*
 * Checks that an outgoing offer carries the tuned Opus parameters and that the call's quality
 * level follows the stub transport's measured RTT and loss. Raising RTT alone gives FAIR. Adding
 * 10 % loss gives POOR, and the caller's audio bitrate is then set down to 16 kbps.
 */
package calls

import com.selvario.calls.CallQualityLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import testsupport.TestApp
import testsupport.eventually

class CallQualityTest {
    @Test
    fun `the offer carries the tuned Opus line and the rating follows RTT and loss`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            val (live, transport) = app.connectedCall(manager, app.otherUser("t1"))
            val offer = app.stub.calls[live.callId]!!.signal.offer!!
            assertTrue("a=fmtp:111 minptime=10;useinbandfec=1;usedtx=1;stereo=0;sprop-stereo=0;maxaveragebitrate=32000" in offer)
            assertTrue("a=ptime:20" in offer)

            // A 350 ms round trip with no loss yet.
            transport.rttMs = 350.0
            eventually { manager.getCallState().value?.takeIf { it.level == CallQualityLevel.FAIR } }
            transport.lossPct = 10.0
            eventually { manager.getCallState().value?.takeIf { it.level == CallQualityLevel.POOR } }
            // eventually waits until the manager has lowered the transport bitrate to 16.
            assertEquals(16, eventually { transport.bitrateKbps.takeIf { it == 16 } })
        }
    }
}
