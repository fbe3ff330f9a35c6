/*
 * Marks a chat read while the server is down. The unread count drops at once locally, while the
 * server's read mark lands only after the server is back. The test then runs several read calls
 * against the restarted server: case-insensitive search, contact info, group members, the file
 * filters, and starred messages, which differ per user.
 */
package chat

import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.StubServer
import stubs.chat
import testsupport.TestApp
import testsupport.eventually

class ChatReadSearchTest {
    @Test
    fun `mark read is retried until the server takes it, then search, contact, members, files, starred`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val store = app.get<ChatStore>()
            val bob = app.otherUser("s2")
            val chatId = api.startDirect("s2").ok().id
            val sent = bob.sendMessage(chatId, "c-1", "hello there", null, "text", null, false, null, null, emptyList(), null, null, null).ok().message
            store.refreshChatList()
            assertEquals(1, store.summaries.value.first { it.id == chatId }.unread)

            app.server.stop()
            // The local unread count is cleared before any request; the request itself is retried
            // in the background.
            store.markRead(chatId, sent.seq)
            assertEquals(0, store.summaries.value.first { it.id == chatId }.unread)
            delay(1_000) // the first try (after 350 ms) finds no server
            // No read mark for s1 on the server yet.
            assertEquals(null, app.server.state.chat().convs.getValue(chatId).lastRead["s1"])
            val again = StubServer(app.port, app.server.state).also { it.start() }
            try {
                // Waits for the retried mark to reach exactly the sent seq.
                eventually { app.server.state.chat().convs.getValue(chatId).lastRead["s1"]?.takeIf { it == sent.seq } }
                // Searching HELLO finds "hello there", so matching ignores case.
                assertEquals(listOf("hello there"), api.searchMessages(chatId, "HELLO", null).ok().messages.map { it.text })
                assertEquals("Bikash Student", api.getContactInfo(chatId).ok().name)
                assertEquals(setOf("s1", "s2", "t1", "a1"), api.getMembers("g-c1", null, "all").ok().members.map { it.userId }.toSet())
                // One image upload shows under media and nothing under docs.
                store.sendMedia(chatId, "a.png", "image/png", ByteArray(10))
                assertEquals(1, api.getFiles(chatId, "media", null).ok().items.size)
                assertTrue(api.getFiles(chatId, "docs", null).ok().items.isEmpty())
                assertTrue(api.getStarredMessages(chatId).ok().items.isEmpty())
                // In the group, s1 has starred message 1 and s2 has starred none.
                assertEquals(listOf(1L), api.getStarredMessages("g-c1").ok().items.map { it.message.seq })
                assertTrue(bob.getStarredMessages("g-c1").ok().items.isEmpty())
            } finally {
                again.stop()
            }
        }
    }
}
