/*
 * Checks the office home counts, the filtered and paged conversation list, delta sync after
 * another staff member's change, and the team view, all as t1.
 */
package office

import chat.ok
import com.selvario.chat.office.OfficeChatStore
import com.selvario.chat.office.OfficeFilter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import preferences.PreferenceStore
import testsupport.TestApp

class OfficeListTest {
    @Test
    fun `home and counts, list by filter with paging, delta sync and team`() = runBlocking {
        TestApp().use { app ->
            app.signIn("t1")
            val store = app.get<OfficeChatStore>()
            val home = store.loadHome().ok()
            assertTrue(home.available)
            // Loading the home stores the office account id in preferences.
            assertEquals("office", app.get<PreferenceStore>().getString("office_account_id"))
            assertEquals(3, home.counts.unassigned)
            assertEquals(2, home.counts.waiting)

            assertTrue(store.load(OfficeFilter.ALL))
            assertEquals(listOf("o-s1", "o-s2"), store.conversations.value.map { it.id })
            assertTrue(store.loadMore())
            // A page holds two conversations here; loadMore appends o-wa1 and leaves nothing more.
            assertEquals(listOf("o-s1", "o-s2", "o-wa1"), store.conversations.value.map { it.id })
            assertFalse(store.hasMore())
            assertTrue(store.load(OfficeFilter.LEADS))
            assertEquals(listOf("o-s2"), store.conversations.value.map { it.id })

            // Another member of staff takes a conversation; the delta sync brings it in.
            assertTrue(store.load(OfficeFilter.WAITING))
            app.officeAs("a1").assign("o-wa1", "a1").ok()
            assertTrue(store.sync())
            assertEquals("a1", store.conversations.value.first { it.id == "o-wa1" }.assignedTo?.userId)
            // Assigning o-wa1 brings the unassigned count from 3 to 2.
            assertEquals(2, store.counts.value.unassigned)
            assertTrue(store.refreshCounts())
            // refreshCounts fetches the counts again, giving a badge of 1.
            assertEquals(1, store.counts.value.badge)

            assertTrue(store.loadTeam())
            // The team lists each member with their waiting count, t1 first.
            assertEquals(listOf("t1" to 0, "a1" to 1), store.team.value.map { it.userId to it.waiting })
        }
    }
}
