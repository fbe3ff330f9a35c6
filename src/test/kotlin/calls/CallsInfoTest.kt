/*
 * Goes through the call API's read endpoints for a student: config, ICE servers, and whether
 * another user can be called in the app. It then checks the active-call list and the cursor-paged
 * history across two cancelled calls. Finally it checks that the realtime channel announced this
 * manager's session id as the device.
 */
package calls

import com.selvario.calls.CallCommand
import com.selvario.calls.CallEndReason
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp
import testsupport.eventually

class CallsInfoTest {
    @Test
    fun `config, ice, reachability, the active call and history pages`() = runBlocking {
        TestApp().use { app ->
            val manager = app.callsFor("s1")
            val api = manager.api
            val config = api.fetchCallConfig().ok()
            assertTrue(config.on && config.canCall)
            assertEquals("s1", config.me)
            // The student may call, but may not call other students.
            assertFalse(config.canCallStudents)
            assertTrue(api.fetchIceConfig().ok().iceServers.isNotEmpty())

            assertTrue(api.fetchCallWays("t1", null).ok().app.ok)
            // For another student, app calling is reported as not available, with the code
            // calls_off.
            val student = api.fetchCallWays("s2", null).ok()
            assertFalse(student.app.ok)
            assertEquals("calls_off", student.app.code)

            val first = manager.place("t1", null)!!
            assertEquals(listOf(first.callId), api.fetchActiveCall().ok().calls.map { it.id })
            // Ended before anyone answered, so the reason is CANCELLED and the active list
            // empties.
            manager.onCommand(CallCommand.End(first.callId))
            assertEquals(CallEndReason.CANCELLED, manager.getCallState().value!!.end)
            assertTrue(api.fetchActiveCall().ok().calls.isEmpty())
            val second = manager.place("t1", null)!!
            manager.onCommand(CallCommand.End(second.callId))

            // With a page size of 1 the newest call comes first. The cursor from page one leads to
            // the older call, after which no cursor is returned.
            val page1 = api.fetchCallHistory("all", null, 1).ok()
            assertEquals(listOf(second.callId), page1.calls.map { it.id })
            val page2 = api.fetchCallHistory("all", page1.nextCursor, 1).ok()
            assertEquals(listOf(first.callId), page2.calls.map { it.id })
            assertNull(page2.nextCursor)
            assertEquals("cancelled", app.stub.calls[first.callId]!!.view.state)

            // When the realtime channel opens, this device is announced on it
            val device = eventually { synchronized(app.server.state.chat()) { app.server.state.chat().requests["s1" to "calls.device"] } }
            assertEquals(manager.sessionId, device)
        }
    }
}
