/*
 * Searches contacts as a student, finds only the teacher, and checks that the guest list is empty.
 * Starting a direct chat twice gives the same conversation, titled with the other person's name on
 * each side. A message sent by one side shows as one unread for the other.
 */
package chat

import com.selvario.chat.ChatApiClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import testsupport.TestApp

class ChatContactsTest {
    @Test
    fun `contacts and guests, then a direct chat both people see`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val contacts = api.getContacts("Tara").ok().contacts
            assertEquals(listOf("t1"), contacts.map { it.userId })
            assertEquals("teacher", contacts.single().role)
            assertTrue(api.getGuests().ok().guests.isEmpty())

            val chat = api.startDirect("t1").ok()
            assertEquals("Tara Teacher", chat.title)
            // startDirect with the same user returns the existing chat's id, not a new one.
            assertEquals(chat.id, api.startDirect("t1").ok().id)
            api.sendMessage(chat.id, "c-1", "Good morning", null, "text", null, false, null, null, emptyList(), null, null, null).ok()
            val theirs = app.otherUser("t1").getConversations().ok().conversations.first { it.id == chat.id }
            // The other side sees the chat under the sender's name, not its own.
            assertEquals("Asha Student", theirs.title)
            assertEquals(1, theirs.unread)
        }
    }
}
