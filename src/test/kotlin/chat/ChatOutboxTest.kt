/*
 * Stops the stub server, sends a message, and checks that it waits in the outbox as SENDING. A new
 * server then comes up on the same port and state, and the store flushes the message on its own.
 * The server stores it from s1, the thread item with the same key turns SENT with the server's
 * seq, and the outbox empties.
 */
package chat

import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatStore
import com.selvario.chat.SendStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import stubs.StubServer
import stubs.chat
import testsupport.TestApp
import testsupport.eventually

class ChatOutboxTest {
    @Test
    fun `a message sent while the server is unreachable is flushed when it is back`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val chatId = app.get<ChatApiClient>().startDirect("s2").ok().id
            val store = app.get<ChatStore>()
            store.refreshChatList()
            store.openThread(chatId)

            // With the server down the send can't complete, so the message stays queued.
            app.server.stop()
            val item = store.send(chatId, "sent offline")
            assertEquals(SendStatus.SENDING, item.status)
            assertEquals(1, store.sending.value.items)

            // The same port and state, so the client's base URL and the seeded chats still work.
            val again = StubServer(app.port, app.server.state)
            again.start()
            try {
                val stored = eventually { app.server.state.chat().convs.getValue(chatId).messages.firstOrNull { it.text == "sent offline" } }
                assertEquals("s1", stored.senderId)
                val shown = eventually { store.threads.value.getValue(chatId).items.firstOrNull { it.key() == item.key() && it.status == SendStatus.SENT } }
                assertEquals(stored.seq, shown.message.seq)
                assertEquals(0, store.sending.value.items)
            } finally {
                again.stop()
            }
        }
    }
}
