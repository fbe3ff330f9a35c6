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

            app.stub.ringSeconds = 2
            val unanswered = manager.place("t1", null)!!
            val gone = eventually { manager.getCallState().value?.takeIf { it.callId == unanswered.callId && it.phase == CallState.ENDED } }
            assertEquals(CallEndReason.NO_ANSWER, gone.end)
            assertEquals("No answer", gone.endText)
            assertEquals("missed", app.stub.calls[unanswered.callId]!!.view.state)
        }
    }
}
