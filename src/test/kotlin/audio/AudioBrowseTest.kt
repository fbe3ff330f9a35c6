/*
 * Checks the audio store against the server for one signed-in user at a time: the config gate, the
 * home screen and its per-user cache, paged browse and search, a locked book, item access and its
 * messages, and favourites with rollback and a saved place. Store flows are awaited with first
 * under a 30 s timeout, while preference writes, which land later, are polled with waitFor.
 */
package audio

import api.ApiResult
import com.selvario.audio.AudioStore
import com.selvario.audio.accessMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import preferences.PreferenceStore
import testsupport.TestApp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AudioBrowseTest {
    /**
     * Polls every 10 ms for up to 30 s of real time.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    @Test
    fun `config gate, home cached per user, browse, search, my list, a book and an item`() = runBlocking<Unit> {
        TestApp().use { app ->
            app.signIn("s1")
            val repo = app.get<AudioStore>()
            val prefs = app.get<PreferenceStore>()

            repo.refreshConfig()
            // config stays null until the first fetch, and the first non-null value must have the
            // feature on for s1.
            assertTrue(withTimeout(30_000) { repo.config.first { it != null } }!!.on)
            repo.refreshHome()
            // Waits for a home that is present and no longer loading, so a value emitted
            // mid-refresh is not taken.
            val home = withTimeout(30_000) { repo.home.first { it.home != null && !it.loading } }.home!!
            assertEquals(listOf("courses", "free"), home.sections.map { it.id })
            assertEquals(listOf("b-c1"), home.sections[0].items.map { it.id })
            // The home is cached under a key that ends in the user id.
            waitFor { prefs.getString("audio_home_v1:s1") != null }

            assertEquals(listOf("b-c3", "b-c2", "b-c1"), repo.fetchPage("book")!!.items.map { it.id })
            assertEquals(listOf("c1-t1"), repo.fetchPage("track", "title", "physics, part 1")!!.items.map { it.id })
            val found = repo.findAudio("chemistry")!!
            assertEquals(listOf("b-c2"), found.books.map { it.id })
            assertEquals(3, found.tracks.size)
            // s1 has no favourites yet, so page 1 of fav is empty.
            assertEquals(emptyList(), repo.fetchPageAt("fav", 1)!!.items)

            val book = (repo.fetchBook("b-c2", null) as ApiResult.Success).value
            assertEquals("purchase_needed", book.access.reason)
            // Unpurchased b-c2 shows every part locked and encrypted, and fetchBook leaves the
            // same book in the cache.
            assertTrue(book.parts.all { it.locked && it.encrypted })
            assertEquals(book, repo.getCachedBook("b-c2", null))

            val denied = (repo.fetchItem("c2-t1") as ApiResult.Success).value
            assertFalse(denied.allowed)
            // accessMessage turns a reason into screen text, and the third flag, whether a course
            // is attached, gives the course button text.
            val words = accessMessage(denied.reason, denied.message, denied.course != null)
            assertEquals("Purchase needed" to "See the course", words.title to words.courseButton)
            assertEquals(
                listOf("Not ready yet", "Update the app", "Your access has ended", "Log in again", "Not available"),
                listOf("not_ready", "update_needed", "expired", "device", "other").map { accessMessage(it, null, true).title },
            )
            val open = (repo.fetchItem("c1-t1") as ApiResult.Success).value
            assertTrue(open.allowed && open.url != null && open.item!!.courseId == "c1")

            // Another user's home is cached under their own id; a 403 on config turns the feature off.
            app.signIn("s2")
            // force sends the refresh even though a home was fetched before; s2's home includes
            // b-c2.
            repo.refreshHome(force = true)
            waitFor { prefs.getString("audio_home_v1:s2")?.contains("b-c2") == true }
            app.signIn("t1")
            // t1's config answer is a 403, which switches the feature off.
            repo.refreshConfig(force = true)
            waitFor { repo.config.value?.on == false }
        }
    }

    @Test
    fun `favourite toggles at once, shows on the next page, rolls back on failure, saved place`() = runBlocking<Unit> {
        TestApp().use { app ->
            app.signIn("s1")
            val repo = app.get<AudioStore>()
            val track = repo.fetchPage("track", "title")!!.items.first { it.id == "c1-t1" }

            // Synchronized because the listener may be called from the store's coroutines while
            // the test thread reads the list.
            val seen = java.util.Collections.synchronizedList(mutableListOf<Boolean>())
            // The mark is set at once and the call returns true; the listener is told the new
            // value.
            assertTrue(repo.toggleFavorite(track) { seen += it })
            assertEquals(true, repo.marks.value.favs["c1-t1"])
            // The server list can lag behind the local mark, so the fav page is fetched again
            // until it shows the track.
            waitFor { runBlocking { repo.fetchPageAt("fav", 1)!! }.items.map { it.id } == listOf("c1-t1") }
            assertTrue(runBlocking { repo.fetchPage("track", "title")!! }.items.first { it.id == "c1-t1" }.fav)

            // The server does not know this id, so the favourite call fails.
            val missing = track.copy(id = "no-such-track")
            assertTrue(repo.toggleFavorite(missing) { seen += it })
            // The rollback tells its listener just after it restores the mark.
            waitFor { repo.marks.value.favs["no-such-track"] == false && seen.size == 3 }
            // The listener got true for each immediate toggle and false for the rollback.
            assertEquals(listOf(true, true, false), seen)

            // Saves position 42, not done, for c1-t2; applyMarks copies that onto a track with the
            // same id.
            repo.savePlace("c1-t2", 42, false)
            val marked = repo.marks.value.applyMarks(track.copy(id = "c1-t2"))
            assertEquals(42 to false, marked.pos to marked.done)
            assertNotNull(repo.marks.value.places["c1-t2"])
        }
    }
}
