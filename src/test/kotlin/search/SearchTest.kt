/*
 * Runs the search view model end to end against the in-process server that TestApp starts, and
 * also checks two plain helpers, classifyItem and dateParts, without any app. In each app test a
 * stub user signs in, and a SearchViewModel is resolved from Koin with route arguments wrapped in
 * a SavedStateHandle. The test then drives the model through its public actions and blocks on
 * uiState until a predicate holds. Each test owns its TestApp, which `use` closes at the end.
 */
package search

import androidx.lifecycle.SavedStateHandle
import com.selvario.models.SearchResultItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import preferences.PreferenceStore
import testsupport.TestApp

class SearchTest {
    /**
     * Route pairs become the SavedStateHandle passed as the Koin parameter, so the model reads
     * courseId, courseTitle and query as it would from navigation. With no pairs the search is not
     * scoped to a course.
     */
    private fun TestApp.searchVm(vararg route: Pair<String, Any?>): SearchViewModel =
        koin.get { parametersOf(SavedStateHandle(mapOf(*route))) }

    /**
     * StateFlow.first also checks the current value, so a state already reached passes at once.
     * Work is asynchronous, so callers add !isSearching or exact results to skip in-between
     * states; after 30 s the timeout fails the test.
     */
    private fun SearchViewModel.await(check: (SearchUiState) -> Boolean): SearchUiState =
        runBlocking { withTimeout(30_000) { uiState.first(check) } }

    @Test
    fun `typing gives suggestions and results, filtered, sorted and paged`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.searchVm()
        vm.updateQuery("newton")
        // Suggestions and results arrive separately, so the test waits for both and for the search
        // to have finished.
        val typed = vm.await { it.suggestions.isNotEmpty() && it.searched && !it.isSearching }
        assertEquals(setOf("v1", "n1"), typed.suggestions.map { it.id }.toSet())
        assertEquals(setOf("v1", "n1"), typed.results.map { it.id }.toSet())

        vm.toggleCategory("note")
        // The predicate names the exact list, so a state from before the category toggle cannot
        // pass.
        assertEquals(listOf("n1"), vm.await { !it.isSearching && it.results.map { r -> r.id } == listOf("n1") }.results.map { it.id })
        vm.clearCategories()
        vm.setSortOption(SortOrder.OLDEST)
        // Categories are cleared and the sort is changed back to back; OLDEST puts n1 ahead of v1
        // in both results.
        assertEquals(listOf("n1", "v1"), vm.await { !it.isSearching && it.results.size == 2 && it.results[0].id == "n1" }.results.map { it.id })

        // s1 has Physics (c1) but not Chemistry (c2): purchased only leaves the locked notes out
        vm.updateQuery("notes")
        assertEquals(setOf("n1", "n2"), vm.await { !it.isSearching && it.results.size == 2 && it.results.all { r -> r.title.endsWith("notes") } }.results.map { it.id }.toSet())
        vm.togglePurchasedOnly()
        assertEquals(listOf("n1"), vm.await { !it.isSearching && it.results.size == 1 }.results.map { it.id })
        vm.togglePurchasedOnly()
        // Waiting for both rows again means the week filter below starts from the unfiltered list,
        // not from a search still in flight.
        vm.await { !it.isSearching && it.results.size == 2 }
        // Uploaded in the last 7 days: the periodic table notes (200 h ago) drop out
        vm.setUploadedRange(DateRange.WEEK)
        assertEquals(listOf("n1"), vm.await { !it.isSearching && it.results.size == 1 }.results.map { it.id })
        assertEquals(false, vm.uiState.value.hasMore)
    }

    @Test
    fun `course scoped search comes from the route`() = TestApp().use { app ->
        app.signIn("s2")
        // s2 opens the search scoped to course c2 with a prefilled query, so a search runs without
        // any call to updateQuery.
        val vm = app.searchVm("courseId" to "c2", "courseTitle" to "Chemistry", "query" to "notes")
        val state = vm.await { it.searched && !it.isSearching }
        assertEquals(listOf("n2"), state.results.map { it.id })
        assertEquals(studyTypes, state.visibleTypes)
    }

    @Test
    fun `recent terms keep the last three and recent uploads list new content`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.searchVm()
        vm.await { !it.recentLoading }
        listOf("motion", "atoms", "newton", "bonding").forEach { vm.submitQuery(it) }
        val state = vm.await { it.recentTerms.size == 3 && it.recentUploads.isNotEmpty() }
        // Newest first and capped at three, so "motion", the first term sent, is dropped.
        assertEquals(listOf("bonding", "newton", "atoms"), state.recentTerms)
        assertTrue(state.recentUploads.map { it.id }.containsAll(listOf("v1", "n1", "q1", "v3")))
        // n2 is the Chemistry notes that s1 has not bought, and it is not listed among the recent
        // uploads.
        assertTrue(state.recentUploads.none { it.id == "n2" })
        // Terms are saved asynchronously, so the test polls the preference store every 20 ms. Only
        // then can a fresh view model read them back.
        runBlocking { withTimeout(30_000) { while (app.get<PreferenceStore>().getString("search_recent_terms")?.contains("bonding") != true) kotlinx.coroutines.delay(20) } }
        assertEquals(listOf("bonding", "newton", "atoms"), app.searchVm().await { it.recentTerms.isNotEmpty() }.recentTerms)
    }

    @Test
    fun `date mode shows day counts and the chosen day`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.searchVm()
        vm.setTab(SearchMode.DATE)
        val state = vm.await { !it.calLoading && it.calDays.isNotEmpty() && !it.dayLoading }
        val today = state.calDays[state.todayKey]
        assertTrue(today != null && today.count >= 1)
        assertTrue(state.dayResults.isNotEmpty() && state.dayResults.all { it.createdAt.isNotEmpty() })
        // The chosen day defaults to today, so its total matches today's count in the calendar
        // map.
        assertEquals(today!!.count, state.dayTotal)
    }

    @Test
    fun `a result opens its target and a locked one opens its course`() {
        // Defaults give an unlocked item with id x and title T in course c9.
        fun item(kind: String = "item", itemType: String? = null, locked: Boolean = false) =
            SearchResultItem(id = "x", kind = kind, itemType = itemType, title = "T", courseId = "c9", locked = locked)
        assertEquals(SearchTarget.Video("T", "x"), classifyItem(item(itemType = "video")))
        assertEquals(SearchTarget.Pdf("T", "x"), classifyItem(item(itemType = "pdf")))
        assertEquals(SearchTarget.Test("x", "T", "SUBJECTIVE"), classifyItem(item(itemType = "subjective")))
        assertEquals(SearchTarget.Course("x"), classifyItem(item(kind = "course")))
        // A locked item opens its course (c9, not its own id x) whatever its itemType.
        assertEquals(SearchTarget.Course("c9"), classifyItem(item(itemType = "video", locked = true)))
    }

    @Test
    fun `an empty query searches nothing and a refused call shows the server's message`() = TestApp().use { app ->
        app.signIn("s1")
        val vm = app.searchVm()
        // " a " is a single letter once trimmed, and searchCurrentQuery still leaves searched
        // false.
        vm.updateQuery(" a ")
        vm.searchCurrentQuery()
        // There is no state to await for a search that must not happen, so a fixed sleep gives it
        // time to show up if it would.
        Thread.sleep(700)
        assertEquals(false, vm.uiState.value.searched)
        // With the token replaced, the date load is refused and the server's message appears as
        // dateError.
        app.get<PreferenceStore>().putString("token", "expired")
        vm.setTab(SearchMode.DATE)
        assertEquals("Sign in again", vm.await { it.dateError != null }.dateError)
    }

    @Test
    fun `a day starts at local midnight in a non-whole-hour zone`() {
        // 18:20 UTC is 00:05 the next day at +05:45
        val millis = java.time.Instant.parse("2026-03-31T18:20:00Z").toEpochMilli()
        // The first argument is the offset in minutes. At 345 (+05:45), 18:20 UTC is 00:05 on 1
        // April; at 300 (+05:00) it is 23:20 on 31 March.
        assertEquals(Triple(2026, 4, 1), dateParts(345, millis))
        assertEquals(Triple(2026, 3, 31), dateParts(300, millis))
    }
}
