/*
 * Subscribes to the store's raw updates and its notices, opens the realtime channel, and has
 * another user send a message. The test then waits for three effects of that one message. A
 * chat.message event holds the text in its payload. The chat's summary line shows the text as its
 * preview with one unread. A ChatIncoming notice names the sender. No Closed update may arrive in
 * the meantime.
 */
package chat

import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatIncoming
import com.selvario.chat.ChatStore
import com.selvario.chat.ChatStoreEvent
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import search2.ChatUpdate
import testsupport.TestApp
import testsupport.eventually

class ChatRealtimeTest {
    @Test
    fun `a message another user sends arrives as an event and updates the list`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val chatId = app.get<ChatApiClient>().startDirect("s2").ok().id
            val store = app.get<ChatStore>()
            store.refreshChatList()
            // Synchronized lists, since the collectors run on Dispatchers.Default while the test
            // thread reads them.
            val updates = Collections.synchronizedList(mutableListOf<ChatUpdate>())
            val notices = Collections.synchronizedList(mutableListOf<ChatStoreEvent>())
            // Undispatched, so both are subscribed before the channel opens.
            val jobs = listOf(
                launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { store.updates.collect { updates += it } },
                launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { store.notices.collect { notices += it } },
            )
            store.ensureRealtime()
            // The message is sent only after the channel is up, so its event can't be missed.
            eventually { store.realtimeState.value.isConnected.takeIf { it } }

            app.otherUser("s2").sendMessage(chatId, "c-1", "hello Asha", null, "text", null, false, null, null, emptyList(), null, null, null).ok()

            val event = eventually { updates.filterIsInstance<ChatUpdate.Event>().firstOrNull { it.type == "chat.message" } }
            assertTrue(event.payload.contains("hello Asha"))
            val line = eventually { store.summaries.value.firstOrNull { it.id == chatId && it.lastMessage?.preview == "hello Asha" } }
            assertEquals(1, line.unread)
            val incoming = eventually { notices.filterIsInstance<ChatIncoming>().firstOrNull() }
            assertEquals("Bikash Student", incoming.sender)
            assertTrue(updates.none { it is ChatUpdate.Closed })
            // The collectors never finish on their own, and runBlocking would otherwise wait for
            // them.
            jobs.forEach { it.cancel() }
        }
    }
}
