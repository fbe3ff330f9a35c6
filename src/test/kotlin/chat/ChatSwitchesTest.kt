/*
 * Sets each per-chat switch for s1 in a direct chat and checks where it lands. Pin and mute show
 * on s1's summary but not on s2's, while the pinned message is seen by both. Notification settings
 * and chat settings are checked in the server's stored conversation.
 */
package chat

import api.ApiResult
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.chat
import testsupport.TestApp

class ChatSwitchesTest {
    @Test
    fun `pin, pinned message, mute, lock, notifications, timer, theme, settings and group avatar`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val api = app.get<ChatApiClient>()
            val store = app.get<ChatStore>()
            val bob = app.otherUser("s2")
            val chatId = api.startDirect("s2").ok().id
            val msg = store.send(chatId, "keep this").message

            api.setPinned(chatId, true).ok()
            assertEquals(msg.seq, api.setPinnedMessage(chatId, msg.seq).ok().pinnedMessage?.seq)
            api.setMuted(chatId, true).ok()
            assertEquals(mapOf("locked" to true), api.setLocked(chatId, true).ok())
            // 3600 and false are stored for s1 as a pair.
            api.setNotifications(chatId, 3600, false).ok()
            assertEquals(86_400L, api.setDisappearSeconds(chatId, 86_400).ok().disappearSeconds)
            assertEquals("galaxy", api.setTheme(chatId, "galaxy").ok().theme)
            // A second update with the same last argument, 0, is refused with 409, and the stored
            // value stays off.
            api.updateSettings(chatId, "sound", "off", 0).ok()
            assertEquals(409, (api.updateSettings(chatId, "sound", "on", 0) as ApiResult.Failure).status)
            // The avatar upload goes to the course group, not the direct chat.
            assertNotNull(api.setAvatar("g-c1", ByteArray(64) { 1 }, "image/png").ok().avatar)

            store.refreshChatList()
            val line = store.summaries.value.first { it.id == chatId }
            assertTrue(line.pinned && line.muted)
            assertEquals(86_400L, line.disappearSeconds)
            assertEquals("galaxy", line.theme)
            assertEquals(msg.seq, line.pinnedMessage?.seq)
            val bobs = bob.getSummary(chatId).ok()
            // Pin and mute are per user, so s2 sees neither.
            assertFalse(bobs.pinned || bobs.muted)
            assertEquals(msg.seq, bobs.pinnedMessage?.seq)
            val held = app.server.state.chat().convs.getValue(chatId)
            assertEquals(3600L to false, held.notifications["s1"])
            assertEquals("off", held.settings["sound"])
        }
    }
}
