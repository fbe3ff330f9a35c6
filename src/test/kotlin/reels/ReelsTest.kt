/*
 * ReelsTest drives ReelFeedController inside a TestApp that talks to a stub server. Each test
 * signs a user in, takes the controller from the app, calls its actions, then waits on the
 * controller's state flows with await, until or eventually. It checks both the published state and
 * what the server recorded in its reels state. Where several server fields are checked together,
 * the reads are wrapped in synchronized(server) so they are taken as one consistent snapshot.
 */
package reels

import com.selvario.reels.AppShell
import com.selvario.reels.ReelFeedController
import com.selvario.reels.ShellButton
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import preferences.PreferenceStore
import stubs.reels
import testsupport.TestApp
import testsupport.await
import testsupport.eventually
import testsupport.until

class ReelsTest {
    /**
     * Signs in the given user, which defaults to "s1", and runs the suspend block under
     * runBlocking with the controller resolved from the app. The use call closes the app once the
     * block returns or throws.
     */
    private fun reelsApp(user: String = "s1", block: suspend (TestApp, ReelFeedController) -> Unit) = TestApp().use { app ->
        app.signIn(user)
        runBlocking { block(app, app.get()) }
    }

    /**
     * Starts a feed refresh and suspends until feedState reports loaded, returning that first
     * loaded state to the caller.
     */
    private suspend fun ReelFeedController.loadedFeed() = run { refreshFeed(); feedState.await { it.loaded } }

    @Test
    fun switchesAndCachedShellSavedBack() = TestApp().use { app ->
        app.signIn("s1")
        val prefs = app.get<PreferenceStore>()
        // The cached shell is stored under "app_shell_v1" before the controller is taken from the
        // app, and the first assertion expects appShell to hold it already.
        val cached = AppShell(custom = true, nav = listOf(ShellButton("old", "Old")))
        prefs.putString("app_shell_v1", Json.encodeToString(AppShell.serializer(), cached))
        val c = app.get<ReelFeedController>()
        runBlocking {
            assertEquals(cached, c.appShell.value)
            c.refreshSwitches()
            val switches = c.switches.await { it != null }!!
            assertTrue(switches.on && switches.learn && switches.ads)
            c.refreshShell()
            // Waits for any shell other than the cached one. Its nav ids come from the server.
            val shell = c.appShell.await { it != cached }!!
            assertEquals(listOf("search", "practice", "daily", "calendar"), shell.nav.map { it.id })
            // The fetched shell is written back to the same preference key, which is why the check
            // waits for "calendar" to show up there.
            until { prefs.getString("app_shell_v1")?.contains("calendar") == true }
        }
    }

    @Test
    fun feedLoadsPagesRefreshesEndsAndResetsForAnotherUser() = reelsApp { app, c ->
        val first = c.loadedFeed()
        // The first page holds 8 of the 13 items, so hasMore stays true until the second page of 5
        // arrives.
        assertEquals(8, first.items.size)
        assertTrue(first.hasMore)
        // A page move is dropped while the first load's job is still winding down after it published
        // the page, so it is repeated until the next page is under way.
        until { c.feedState.value.let { it.loadingMore || it.items.size > 8 }.also { if (!it) c.onPageChanged(7) } }
        val all = c.feedState.await { it.items.size == 13 && !it.loadingMore }
        assertFalse(all.hasMore)
        // distinct() keeps the first-seen order, so this also checks the order in which the four
        // item types first appear.
        assertEquals(listOf("reel", "question", "notice", "offer"), all.items.map { it.type }.distinct())
        // The cursor chain is done and nothing was watched yet, so the repeat pass is empty: the feed ends.
        // (The page move is repeated while the last page's job is still winding down.)
        until { c.feedState.value.ended.also { if (!it) c.onPageChanged(12) } }
        assertEquals(13, c.feedState.value.items.size)
        c.refresh()
        // A refresh bumps the generation and starts again from the first page of 8.
        assertEquals(8, c.feedState.await { it.generation > first.generation && it.loaded }.items.size)
        c.setLiked("r1")
        until { "s1" in app.server.state.reels.reel("r1")!!.likedBy }
        // After s2 signs in, the feed has to be fetched again. r1 keeps the like count from s1 but
        // is not liked for s2.
        app.signIn("s2")
        val before = c.feedState.value.generation
        c.refreshFeed()
        val other = c.feedState.await { it.generation > before && it.loaded }
        val r1 = other.items.first { it.reelId == "r1" }.reel!!
        assertFalse(r1.liked)
        assertEquals(1, r1.likes)
    }

    @Test
    fun reelActions() = reelsApp { app, c ->
        c.loadedFeed()
        val server = app.server.state.reels
        c.setLiked("r1")
        c.setSavedState("r2", true)
        c.shareReel("r3")
        c.hideReel("r4")
        c.tapCard("o1", "course", "c2")
        // The like is awaited in the feed state. The hidden reel r4 is checked right after that,
        // with no extra wait.
        c.feedState.await { s -> s.items.any { it.reel?.id == "r1" && it.reel!!.liked && it.reel!!.likes == 1 } }
        assertTrue(c.feedState.value.items.none { it.reelId == "r4" })
        // tapCard's three arguments show up on the server as the single key "o1/course/c2".
        until {
            synchronized(server) {
                "s1" in server.reel("r1")!!.likedBy && "s1" in server.reel("r2")!!.savedBy && server.reel("r3")!!.shares == 1 &&
                    "r4" in server.hidden["s1"].orEmpty() && server.taps["o1/course/c2"] == 1
            }
        }
        c.loadSaved()
        assertEquals(listOf("r2"), c.savedItems.await { it.isNotEmpty() }.map { it.reelId })
        // A later save shows on the next fetch of the saved list.
        c.setSavedState("r1", true)
        until { synchronized(server) { "s1" in server.reel("r1")!!.savedBy } }
        // Fetches the saved list again on every pass until it holds both saved reels.
        eventually { c.loadSaved(); c.savedItems.value.takeIf { it.size == 2 } }
        // A fresh fetch must carry every earlier action back from the server: like, save count,
        // share count and hiding.
        c.refresh()
        val after = c.feedState.await { it.loaded && !it.refreshing }
        val byId = after.items.mapNotNull { it.reel }.associateBy { it.id }
        assertTrue(byId.getValue("r1").liked)
        assertTrue(byId.getValue("r2").saved && byId.getValue("r2").saves == 1)
        assertEquals(1, byId.getValue("r3").shares)
        assertFalse("r4" in byId)
    }

    @Test
    fun seenViewsAreFlushedInABatch() = reelsApp { app, c ->
        c.loadedFeed()
        (1..5).forEach { c.recordReelSeen("r$it", 1_000, completed = true) }
        val server = app.server.state.reels
        // All five views reach the server, which records them per user in seen and counts one view
        // on each reel.
        until { synchronized(server) { server.seen["s1"]?.size == 5 } }
        assertEquals(1, server.reel("r5")!!.views)
        // Reels watched to the end leave the next first pass.
        c.refreshFeed(force = true)
        val next = c.feedState.await { it.loaded }
        assertTrue(next.items.none { it.reelId in setOf("r1", "r2", "r3", "r4", "r5") })
    }

    @Test
    fun commentsThreadsRepliesLikesSendAndDelete() = reelsApp { app, c ->
        val server = app.server.state.reels
        // The first comment page holds 10 of the 12 comments, and loadMoreComments brings in the
        // last 2.
        c.loadComments("r1")
        assertEquals(10, c.commentsState.await { it.reelId == "r1" && !it.loading }.comments.size)
        c.loadMoreComments()
        val all = c.commentsState.await { it.comments.size == 12 && !it.loading }
        // The last comment in the list is the oldest one, and it is the one whose thread has
        // replies.
        val oldest = all.comments.last()
        c.toggleThread(oldest.id)
        val thread = c.commentsState.await { it.threads[oldest.id]?.loaded == true }.threads.getValue(oldest.id)
        assertEquals(listOf("Reply one", "Reply two"), thread.replies.map { it.text })
        // A reply to a reply joins the thread and names whom it answers.
        c.selectComment(thread.replies.first())
        c.sendComment("Thanks") {}
        // Waits for the thread to grow from 2 to 3 replies with sending cleared. The new reply's
        // to names the author of the reply it answered.
        val replied = c.commentsState.await { it.threads.getValue(oldest.id).replies.size == 3 && !it.sending }
        assertEquals("Tara Teacher", replied.threads.getValue(oldest.id).replies.last().to)
        c.toggleCommentLike(oldest.id)
        assertTrue(c.commentsState.await { s -> s.comments.first { it.id == oldest.id }.let { it.liked && it.likes == 1 } }.comments.isNotEmpty())
        c.sendComment("My own comment") {}
        val mine = c.commentsState.await { it.comments.firstOrNull()?.mine == true && !it.sending }.comments.first()
        c.deleteComment(mine.id)
        until { synchronized(server) { server.comments.none { it.id == mine.id } } }
        assertTrue(c.commentsState.value.comments.none { it.id == mine.id })
        // Someone else's comment: the server refuses and the removal is rolled back.
        val others = c.commentsState.value.comments.first { !it.mine }
        c.deleteComment(others.id)
        c.commentsState.await { s -> s.comments.any { it.id == others.id } }
        assertTrue(synchronized(server) { server.comments.any { it.id == others.id } })
        // The reply to a reply is stored under the top comment, so that comment has 3 direct
        // children: the two replies plus the new one.
        assertEquals(3, synchronized(server) { server.comments.count { it.parentId == oldest.id } })
        until { synchronized(server) { server.comments.first { it.id == oldest.id }.likedBy == setOf("s1") } }
    }

    @Test
    fun quizAnswerWrongThenRight() = reelsApp { app, c ->
        val question = c.loadedFeed().items.first { it.type == "question" }
        val q = question.question!!
        // Option "a" is chosen on a single-answer question, and the server marks it wrong with "b"
        // as the correct option.
        c.toggleSelectedOption(q.id, "a", allowMultiple = false)
        c.submitAnswer(question.reelId!!, q.id, 0)
        val wrong = c.answerState.await { it[q.id]?.result != null }.getValue(q.id).result!!
        assertFalse(wrong.right)
        assertEquals(listOf("b"), wrong.correct)
        // A forced refresh comes between the two answers. The server's answers list keeps both
        // attempts, in order.
        c.refreshFeed(force = true)
        c.feedState.await { it.loaded }
        c.toggleSelectedOption(q.id, "b", allowMultiple = false)
        c.submitAnswer(question.reelId!!, q.id, 0)
        assertTrue(c.answerState.await { it[q.id]?.result != null }.getValue(q.id).result!!.right)
        assertEquals(listOf(false, true), app.server.state.reels.answers.map { it.right })
    }

    @Test
    fun myResultsPage() = reelsApp { _, c ->
        c.loadResults(force = false)
        // The first results page holds 30 attempts, while the summary counts all 35.
        val first = c.results.await { it.loaded }
        assertEquals(30, first.attempts.size)
        assertEquals(35, assertNotNull(first.summary).attempts)
        assertTrue(first.hasMore)
        c.loadMoreResults()
        val all = c.results.await { it.attempts.size == 35 && !it.loading }
        assertFalse(all.hasMore)
    }
}
