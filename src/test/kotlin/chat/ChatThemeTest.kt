/*
 * Sets a theme for one chat and a fallback pick for all chats, then resolves colours for light and
 * dark modes, which must differ. The picks are written to the cache under the owner s1. After
 * signing in as s2 and reloading the list, s1's theme and list caches are gone, and the list cache
 * belongs to s2.
 */
package chat

import com.selvario.chat.ChatCache
import com.selvario.chat.ChatFileStore
import com.selvario.chat.ChatStore
import com.selvario.chat.ThemePick
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import testsupport.TestApp

class ChatThemeTest {
    @Test
    fun `a pick resolves for light and dark, is cached per owner and purged when the owner changes`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val store = app.get<ChatStore>()
            store.refreshChatList()
            store.setThemePick("g-c1", ThemePick("galaxy"))
            // A null chat id sets the fallback pick, so a chat with no pick of its own still
            // resolves.
            store.setThemePick(null, ThemePick("default", wallpaper = "none", bubble = "ocean"))

            val light = store.resolveTheme("g-c1", isDark = false)
            val dark = store.resolveTheme("g-c1", isDark = true)
            assertEquals("#2A2356", light?.theirs)
            assertEquals("#221C45", dark?.theirs)
            assertNotEquals(light, dark)
            assertNotNull(store.resolveTheme("d-other", isDark = false)?.mine)

            val cache = ChatCache(ChatFileStore(), Json { ignoreUnknownKeys = true })
            assertEquals("galaxy", cache.loadTheme("s1")?.chats?.get("g-c1")?.theme)

            // Changing the signed-in user is what purges the previous owner's caches once the list
            // reloads.
            app.signIn("s2")
            store.refreshChatList()
            assertNull(cache.loadTheme("s1"))
            assertNull(cache.loadList("s1"))
            assertEquals("s2", cache.loadList("s2")?.owner)
        }
    }
}
