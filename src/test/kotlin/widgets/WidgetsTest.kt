/*
 * Tests WidgetRepository, which gathers a WidgetSnapshot from the server and the chat store. A
 * snapshot holds notifications, notices, the day's uploads and chat previews, with unread counts,
 * and is cached for readCachedSnapshot. refreshSnapshot takes an age in milliseconds: 0 fetches
 * again, while 60_000 gives back a fresh cached snapshot without calling SnapshotListener.
 * invalidateSnapshot blanks the cache, and refreshChat rebuilds only the chat previews.
 * SnapshotListener and AppOpenHolder are global objects, so their state outlives each TestApp.
 */
package widgets

import chat.ok
import chat.otherUser
import com.selvario.chat.ChatApiClient
import com.selvario.chat.ChatStore
import com.selvario.widgets.AppOpenHolder
import com.selvario.widgets.SnapshotListener
import com.selvario.widgets.WidgetRepository
import com.selvario.widgets.WidgetSnapshot
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import preferences.PreferenceStore
import search.tzOffsetMinutes
import search2.SearchRepository
import stubs.widgets
import testsupport.TestApp

class WidgetsTest {
    /**
     * Sends a plain text message whose client id is "c-" plus the text; ok() unwraps the answer.
     */
    private fun ChatApiClient.say(chatId: String, text: String) =
        runBlocking { sendMessage(chatId, "c-$text", text, null, "text", null, false, null, null, emptyList(), null, null, null).ok() }

    /** s1 signed in, with a direct chat from t1 holding one unread message, loaded into the chat store. */
    private fun TestApp.signedInWithChat(): Pair<ChatApiClient, String> = runBlocking {
        val teacher = otherUser("t1")
        val chatId = teacher.startDirect("s1").ok().id
        teacher.say(chatId, "Good morning")
        signIn("s1")
        assertTrue(get<ChatStore>().refreshChatList())
        teacher to chatId
    }

    @AfterTest
    fun quiet() { SnapshotListener.listener = {} }

    @Test
    fun `refresh gathers every part, is read back from the cache and is invalidated`() = runBlocking {
        TestApp().use { app ->
            val (_, chatId) = app.signedInWithChat()
            val server = app.server.state.widgets()
            server.notify("s1", "Fees due", "Pay by Friday")
            val changes = AtomicInteger()
            SnapshotListener.listener = { changes.incrementAndGet() }
            val repo = app.get<WidgetRepository>()

            // The day is read before refreshing, so a run across midnight accepts either date.
            val dayBefore = LocalDate.now().toString()
            val snap = repo.refreshSnapshot(0)
            assertTrue(snap.loggedIn)
            val sent = server.notificationsOf("s1")
            // The snapshot keeps the first ten notifications in the server's order.
            assertEquals(sent.take(10).map { it.id }, snap.notifications.map { it.id })
            assertEquals("Fees due" to "Pay by Friday", snap.notifications[0].title to snap.notifications[0].subtitle)
            assertEquals(sent.count { !it.isRead }, snap.unreadNotifications)
            assertEquals(listOf("Welcome back" to "Classes start on Monday ."), snap.notices.map { it.title to it.subtitle })
            // Today's uploads are the server's search day for s1's purchases.
            assertTrue(snap.uploadsDay in setOf(dayBefore, LocalDate.now().toString()))
            // The same day query is made directly, and its first twelve results must match the
            // snapshot's uploads.
            val day = (app.get<SearchRepository>().fetchDay(snap.uploadsDay!!, null, true, null, 1, tzOffsetMinutes()).ok())!!
            assertEquals(day.results.take(12).map { it.id }, snap.uploads.map { it.id })
            val chat = snap.chats.single { it.id == chatId }
            assertEquals(Triple("Tara Teacher", "Good morning", 1), Triple(chat.title, chat.subtitle, chat.unread))
            assertEquals(app.get<ChatStore>().summaries.value.count { it.unread > 0 }, snap.unreadChats)

            assertEquals(snap, repo.readCachedSnapshot())
            // Within 60 s the cached snapshot comes back unchanged and the listener is not called
            // again, so the count stays at 1.
            assertEquals(snap, repo.refreshSnapshot(60_000))
            assertEquals(1, changes.get())
            repo.invalidateSnapshot()
            // An invalidated snapshot is the default one apart from its timestamp.
            assertEquals(WidgetSnapshot(updatedAt = repo.readCachedSnapshot().updatedAt), repo.readCachedSnapshot())
            assertEquals(2, changes.get())
            // Signing out while a refresh is fetching: the refresh does not write over the invalidation.
            val running = launch(start = CoroutineStart.UNDISPATCHED) { repo.refreshSnapshot(0) }
            repo.invalidateSnapshot()
            running.join()
            assertFalse(repo.readCachedSnapshot().loggedIn)
        }
    }

    @Test
    fun `a part that fails keeps its cached rows while the others refresh`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val server = app.server.state.widgets()
            val repo = app.get<WidgetRepository>()
            val before = repo.refreshSnapshot(0)

            // Marking "home" down makes the notices fail. The new notice and notification are
            // added so each part has something that could change.
            server.down += "home"
            server.notices.add(0, com.selvario.models.NoticeData("nt2", "Holiday", "<p>No classes</p>", "2026-12-20"))
            server.notify("s1", "Results out", "Check your marks")
            val after = repo.refreshSnapshot(0)
            // The failed part keeps its cached rows, while notifications still refresh.
            assertEquals(before.notices, after.notices)
            assertEquals("Results out", after.notifications[0].title)
            assertEquals(before.unreadNotifications + 1, after.unreadNotifications)

            server.down -= "home"
            // Once "home" is back, the new notice comes first.
            assertEquals(listOf("Holiday", "Welcome back"), repo.refreshSnapshot(0).notices.map { it.title })
        }
    }

    @Test
    fun `the chat preview alone is rebuilt from the chat store`() = runBlocking {
        TestApp().use { app ->
            val (teacher, chatId) = app.signedInWithChat()
            val repo = app.get<WidgetRepository>()
            val before = repo.refreshSnapshot(0)
            teacher.say(chatId, "Homework is on page 12")
            assertTrue(app.get<ChatStore>().refreshChatList())

            repo.refreshChat()
            val after = repo.readCachedSnapshot()
            val chat = after.chats.single { it.id == chatId }
            // The preview shows the newer message, and the unread count rises from 1 to 2.
            assertEquals("Homework is on page 12" to 2, chat.subtitle to chat.unread)
            // Nothing but the chat previews changed.
            assertEquals(before.copy(chats = after.chats), after)
        }
    }

    @Test
    fun `signed out, the snapshot is blank`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val repo = app.get<WidgetRepository>()
            assertTrue(repo.refreshSnapshot(0).notifications.isNotEmpty())
            // Clearing student_id counts as signing out.
            app.get<PreferenceStore>().putString("student_id", null)

            // Even with a 60 s age the signed-out snapshot is blank instead of the cached
            // signed-in one.
            val out = repo.refreshSnapshot(60_000)
            assertEquals(WidgetSnapshot(updatedAt = out.updatedAt), out)
            assertEquals(out, repo.readCachedSnapshot())
            repo.refreshChat()
            assertFalse(repo.readCachedSnapshot().loggedIn)
        }
    }

    @Test
    fun `an open request is posted and consumed once`() = runBlocking {
        TestApp().use { app ->
            app.signIn("s1")
            val row = app.get<WidgetRepository>().refreshSnapshot(0).notices.first()
            AppOpenHolder.postAppOpen(row.open)
            assertEquals("notice" to "nt1", AppOpenHolder.appOpenFlow.value?.let { it.kind to it.id })
            // Consuming returns the posted request once, then null, and clears the flow.
            assertEquals(row.open, AppOpenHolder.consumeAppOpen())
            assertNull(AppOpenHolder.consumeAppOpen())
            assertNull(AppOpenHolder.appOpenFlow.value)
        }
    }
}
