/*
 * Schedules two messages an hour ahead and lists them in order. It moves one to a fixed time and
 * cancels the other. Sending the remaining one now empties the schedule and appends its text as
 * the chat's last message.
 */
package chat

import com.selvario.chat.ChatApiClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp

class ChatScheduleTest {
    @Test
    fun `schedule, list, reschedule, cancel and send now`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val chatId = api.startDirect("s2").ok().id
            // An hour from now, so neither message goes out by itself during the test.
            val later = System.currentTimeMillis() + 3_600_000
            val a = api.scheduleMessage(chatId, "c-a", "first", "text", later).ok()
            val b = api.scheduleMessage(chatId, "c-b", "second", "text", later).ok()
            assertEquals(listOf(a.id, b.id), api.getScheduledMessages(chatId).ok().scheduled.map { it.id })

            // The new time comes back exactly as given.
            assertEquals("2030-01-01T08:00:00Z", api.rescheduleMessage(chatId, a.id, "2030-01-01T08:00:00Z").ok().sendAt)
            api.cancelScheduled(b.id).ok()
            assertEquals(listOf(a.id), api.getScheduledMessages(chatId).ok().scheduled.map { it.id })

            assertEquals("sent", api.sendScheduledNow(a.id).ok().status)
            assertTrue(api.getScheduledMessages(chatId).ok().scheduled.isEmpty())
            assertEquals("first", app.server.state.chat().convs.getValue(chatId).messages.last().text)
        }
    }
}
