/*
 * Seeds three direct chats started by other users, then pages the signed-in user's list, archives
 * one chat and checks the on-disk cache. The realtime channel is connected first and its reload
 * awaited, so the manual refresh and paging don't race it. The list holds four chats: a first page
 * of three, then one more via loadMoreChats.
 */
package chat

import com.selvario.chat.ChatFileStore
import com.selvario.chat.ChatStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp
import testsupport.eventually

class ChatListTest {
    @Test
    fun `settings and the conversation list, paged and archived, kept in the store and the owner's cache`() = runBlocking {
        TestApp().use { app ->
            listOf("s2", "t1", "a1").forEach { app.otherUser(it).startDirect("s1").ok() }
            app.signIn("s1")
            val store = app.get<ChatStore>()
            // Once the realtime channel is up its own first reload is done, and paging below can't race it.
            store.ensureRealtime()
            eventually { store.summaries.value.takeIf { store.realtimeState.value.isConnected && it.size == 3 } }

            assertEquals("s1", store.ensureSettings()?.me)
            // The refresh reloads only the first page of three chats, leaving more to fetch.
            assertTrue(store.refreshChatList())
            assertEquals(3, store.summaries.value.size)
            assertTrue(store.hasMoreChats())
            assertTrue(store.loadMoreChats())
            // One course group (c1) and three direct chats.
            assertEquals(setOf("g-c1", "d-s1-s2", "d-s1-t1", "d-a1-s1"), store.summaries.value.map { it.id }.toSet())

            // Archiving moves the chat from summaries to archived and adds s1 to the server's
            // archived set for it.
            assertTrue(store.setArchived("d-s1-t1", true))
            assertEquals(listOf("d-s1-t1"), store.archived.value.map { it.id })
            assertFalse(store.summaries.value.any { it.id == "d-s1-t1" })
            assertTrue(app.server.state.chat().convs.getValue("d-s1-t1").archived.contains("s1"))

            // A fresh cache over the same file store reads what the store wrote for owner s1, and
            // its order must match the summaries.
            val cached = com.selvario.chat.ChatCache(ChatFileStore(), kotlinx.serialization.json.Json { ignoreUnknownKeys = true }).loadList("s1")
            assertNotNull(cached)
            assertEquals(store.summaries.value.map { it.id }, cached.chats.map { it.id })
        }
    }
}
