/*
 * Holds the state for a search screen with two modes: free-text search over paged results with
 * suggestions, and a date mode that shows a month calendar and the items for one selected day.
 * Typed text goes into queryFlow, and two debounced collectors turn it into suggestion and result
 * requests. Taps call the public methods directly. Each kind of request keeps its own Job (search,
 * day, calendar) so that a newer request cancels the older one, and each response is checked
 * against the current state before it is applied. All UI-visible data lives in one
 * MutableStateFlow of SearchUiState, updated through copy.
 */
package search

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.common.models.Clock
import com.selvario.home.navigation.Search
import com.selvario.models.SearchCalendar
import com.selvario.models.SearchDay
import com.selvario.models.SearchPage
import com.selvario.models.SearchRecent
import com.selvario.models.SearchSuggestions
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import api.ApiResult
import preferences.PreferenceStore
import search2.SearchRepository

class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val preferences: PreferenceStore,
    savedState: SavedStateHandle?,
) : ViewModel() {

    /**
     * Reads the navigation arguments when the screen was opened through a route. Any failure to
     * decode them is caught and treated like having no arguments, so the screen starts unscoped
     * and empty.
     */
    private val search: Search? = try {
        savedState?.let { handle ->
            handle.toRoute<Search>()
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Computed once and sent with every day and calendar request, so one ViewModel instance keeps
     * the same day boundaries for its whole life.
     */
    private val dayOffset = tzOffsetMinutes()

    private val queryFlow = MutableStateFlow("")
    /**
     * Seeds the calendar with today's year, month and day key. Date mode restricts to purchased
     * items by default only when no course is given; with a course, later requests force
     * purchasedOnly to true anyway.
     */
    private val state = dateParts(dayOffset).let { (year, month, day) ->
        MutableStateFlow(
            SearchUiState(
                courseId = search?.courseId?.takeIf { it.isNotBlank() },
                courseTitle = search?.courseTitle,
                calYear = year,
                calMonth = month,
                todayKey = dateKey(year, month, day),
                datePurchasedOnly = search?.courseId.isNullOrBlank(),
            ),
        )
    }
    val uiState = state.asStateFlow()

    private var searchJob: Job? = null
    private var dayJob: Job? = null
    private var calendarJob: Job? = null

    /**
     * Recent uploads are fetched only for the unscoped screen; with a course the loading flag is
     * cleared at once so no spinner stays up.
     */
    init {
        loadRecentSearches()
        if (!state.value.hasCourse) {
            loadRecentUploads()
        } else {
            state.update { it.copy(recentLoading = false) }
        }
        // Suggestions use a shorter debounce than full results, so they appear while the user is
        // still typing. collectLatest drops a suggestion fetch that is still running when newer
        // text arrives.
        viewModelScope.launch {
            queryFlow
                .debounce(150)
                .distinctUntilChanged()
                .collectLatest { query -> runSuggestionSearch(query) }
        }
        // This search is not saved to recent terms; only explicit submits are. searchQuery cancels
        // the previous searchJob itself.
        viewModelScope.launch {
            queryFlow
                .debounce(450)
                .distinctUntilChanged()
                .collectLatest { query -> searchQuery(query, persistSearch = false) }
        }
        // A route query goes through updateQuery, so it is searched by the debounced collectors
        // like typed text and is not saved to recent terms.
        search?.query?.takeIf { it.isNotBlank() }?.let(::updateQuery)
        search?.date?.takeIf { it.isNotBlank() }?.let {
            setTab(SearchMode.DATE)
            // setTab may already have selected today; selecting again here cancels that day job
            // through dayJob and loads the requested date. The literal "today" maps to todayKey.
            selectDate(
                date = if (it == "today") state.value.todayKey else it,
            )
        }
    }

    fun updateQuery(query: String) {
        // Length is measured after trimming, so " a " counts as too short and clears suggestions
        // and results at once instead of waiting for the debounce.
        val tooShort = query.trim().length < 2
        state.update {
            it.copy(
                query = query,
                suggestions = if (tooShort) emptyList() else it.suggestions,
                results = if (tooShort) emptyList() else it.results,
                corrected = null,
                searchError = null,
                searched = if (tooShort) false else it.searched,
            )
        }
        queryFlow.value = query
    }

    fun searchCurrentQuery() {
        val query = state.value.query
        // Unlike submitQuery, this returns before saving, so a too-short term is never persisted
        // from here.
        if (query.trim().length < 2) return
        searchQuery(query, persistSearch = true)
    }

    fun submitQuery(query: String) {
        state.update { it.copy(query = query) }
        // Keeps queryFlow in step with the shown text, so the suggestion collector also sees the
        // submitted value.
        queryFlow.value = query
        searchQuery(query, persistSearch = true)
    }

    fun clearRecentSearches() {
        state.update { it.copy(recentTerms = emptyList()) }
        viewModelScope.launch {
            preferences.putString("search_recent_terms", encodeRecentSearches(emptyList()))
        }
    }

    fun clearQuery() = updateQuery("")

    fun selectDate(date: String) {
        state.update {
            it.copy(
                selectedDate = date,
                dayResults = emptyList(),
                dayTotal = 0,
                dayPage = 0,
                dayHasMore = false,
            )
        }
        loadDay(date, page = 1)
    }

    private fun selectedTypesParam(): String? {
        val value = state.value
        // Passes the selected type set together with the currently visible types to
        // joinMatchingTypes. The result, possibly null, is sent as the types parameter of both
        // suggestion and result requests.
        return value.filters.types.joinMatchingTypes(
            value.visibleTypes,
        )
    }

    private fun updateFilters(transform: (SearchFilters) -> SearchFilters) {
        state.update { it.copy(filters = transform(it.filters)) }
        // A filter change with no valid query only updates the stored filters. With a valid query,
        // results restart from page 1 and suggestions are fetched again under the new filters.
        if (state.value.isQueryValid) {
            searchQuery(state.value.query, persistSearch = false)
            viewModelScope.launch { runSuggestionSearch(state.value.query) }
        }
    }

    private suspend fun runSuggestionSearch(query: String) {
        val value = state.value
        // Suggestions only make sense in search mode; in date mode nothing is fetched.
        if (value.mode != SearchMode.SEARCH || query.trim().length < 2) return
        val result = searchRepository.fetchSuggestions(
            query = query.trim(),
            types = selectedTypesParam(),
            courseId = value.courseId,
            purchasedOnly = value.filters.purchasedOnly && !value.hasCourse,
        )
        // The untrimmed query is compared, so a response for "ab" is dropped once the text has
        // become "ab " or "abc". Failures leave the previous suggestions in place.
        if (result is ApiResult.Success && state.value.query == query) {
            val data: SearchSuggestions? = result.value
            state.update { it.copy(suggestions = data?.suggestions ?: emptyList()) }
        }
    }

    private fun searchQuery(query: String, persistSearch: Boolean) {
        val trimmed = query.trim()
        // The trimmed term is saved before the length check.
        if (persistSearch) persistRecentSearch(trimmed)
        searchJob?.cancel()
        if (trimmed.length < 2) {
            state.update {
                it.copy(
                    results = emptyList(),
                    total = 0,
                    hasMore = false,
                    corrected = null,
                    isSearching = false,
                    searched = false,
                )
            }
            return
        }
        // Every new search restarts at page 1.
        searchJob = viewModelScope.launch { loadSearchPage(trimmed, page = 1) }
    }

    private suspend fun loadSearchPage(query: String, page: Int) {
        // Filters and course are read once here. A filter change made during the request starts
        // its own search through updateFilters.
        val value = state.value
        state.update {
            if (page == 1) it.copy(isSearching = true, searchError = null) else it.copy(isLoadingMore = true)
        }
        val result = searchRepository.fetchSearchPage(
            query = query,
            types = selectedTypesParam(),
            courseId = value.courseId,
            purchasedOnly = value.filters.purchasedOnly && !value.hasCourse,
            sort = value.filters.sort.value,
            from = formatRangeStart(value.filters.uploaded, Clock.now()),
            page = page,
        )
        // The repository call can outlive the query it was made for. If the trimmed current query
        // no longer matches, the response is dropped so that older results never overwrite newer
        // ones. Pages from loadNextPage are held in searchJob too, so a new search cancels them.
        if (state.value.query.trim() != query) return
        when (result) {
            is ApiResult.Success -> {
                val data: SearchPage? = result.value
                state.update { current ->
                    val next = data?.results ?: emptyList()
                    current.copy(
                        results = if (page == 1) next else current.results + next.filterNot { old ->
                            current.results.any { it.id == old.id && it.kind == old.kind }
                        },
                        total = data?.total ?: 0,
                        page = data?.page ?: page,
                        hasMore = data?.hasMore ?: false,
                        capped = data?.capped ?: false,
                        corrected = data?.corrected,
                        isSearching = false,
                        isLoadingMore = false,
                        searchError = null,
                        searched = true,
                    )
                }
            }

            is ApiResult.Failure -> state.update {
                it.copy(
                    isSearching = false,
                    isLoadingMore = false,
                    searchError = result.message ?: "Search failed. Check your connection and try again.",
                    searched = true,
                )
            }

            else -> state.update { it.copy(isSearching = false, isLoadingMore = false) }
        }
    }

    private fun loadDay(date: String, page: Int) {
        // The course and purchase filter are read before launching, so a toggle made during the
        // request is applied only by the reload that toggle starts.
        val value = state.value
        dayJob?.cancel()
        dayJob = viewModelScope.launch {
            state.update {
                if (page == 1) it.copy(dayLoading = true, dateError = null) else it.copy(dayLoadingMore = true)
            }
            val result = searchRepository.fetchDay(
                date = date,
                courseId = value.courseId,
                purchasedOnly = value.datePurchasedOnly || value.hasCourse,
                types = null,
                page = page,
                tzOffsetMinutes = dayOffset,
            )
            // A response for a day that is no longer selected is ignored, so quick date taps
            // cannot mix lists. Day items are deduplicated by id only.
            if (state.value.selectedDate != date) return@launch
            when (result) {
                is ApiResult.Success -> {
                    val data: SearchDay? = result.value
                    state.update { current ->
                        val next = data?.results ?: emptyList()
                        current.copy(
                            dayResults = if (page == 1) next else current.dayResults + next.filterNot { old ->
                                current.dayResults.any { it.id == old.id }
                            },
                            dayTotal = data?.total ?: 0,
                            dayPage = data?.page ?: page,
                            dayHasMore = data?.hasMore ?: false,
                            dayLoading = false,
                            dayLoadingMore = false,
                        )
                    }
                }

                is ApiResult.Failure -> state.update {
                    it.copy(
                        dayLoading = false,
                        dayLoadingMore = false,
                        dateError = result.message ?: "Couldn't load this day",
                    )
                }

                else -> state.update { it.copy(dayLoading = false, dayLoadingMore = false) }
            }
        }
    }

    fun loadNextPage() {
        val value = state.value
        // Requires a finished first page and no running load. The job goes into searchJob without
        // cancelling first; the guards make sure no search is running at that moment.
        if (value.hasMore && !value.isLoadingMore && !value.isSearching && value.isQueryValid) {
            searchJob = viewModelScope.launch {
                loadSearchPage(value.query.trim(), value.page + 1)
            }
        }
    }

    fun refresh() {
        // In date mode both the calendar and page 1 of the selected day are reloaded. Otherwise
        // the current query is searched again, or cleared if it is too short.
        if (state.value.mode == SearchMode.DATE) {
            loadCalendar()
            state.value.selectedDate?.let { loadDay(it, page = 1) }
        } else {
            searchQuery(state.value.query, persistSearch = false)
        }
    }

    fun clearCategories() = updateFilters { it.copy(types = emptySet()) }

    fun toggleCategory(type: String) = updateFilters { filters ->
        filters.copy(
            types = if (filters.types.contains(type)) filters.types - type else filters.types + type,
        )
    }

    fun togglePurchasedOnly() = updateFilters { it.copy(purchasedOnly = !it.purchasedOnly) }

    fun setSortOption(order: SortOrder) = updateFilters { it.copy(sort = order) }

    fun setUploadedRange(range: DateRange) = updateFilters { it.copy(uploaded = range) }

    fun saveCurrentQuery() {
        persistRecentSearch(state.value.query)
    }

    fun loadNextDay() {
        val value = state.value
        val date = value.selectedDate ?: return
        if (value.dayHasMore && !value.dayLoadingMore && !value.dayLoading) {
            loadDay(date, value.dayPage + 1)
        }
    }

    fun toggleDatePurchasedOnly() {
        // With a course, purchasedOnly is always sent as true, so the toggle would change nothing.
        if (state.value.hasCourse) return
        // Clearing calDays hides the counts of the old filter while the calendar reloads;
        // reselecting the date reloads its list from page 1.
        state.update { it.copy(datePurchasedOnly = !it.datePurchasedOnly, calDays = emptyMap()) }
        loadCalendar()
        state.value.selectedDate?.let(::selectDate)
    }

    private fun loadRecentSearches() {
        viewModelScope.launch {
            val saved = preferences.getString("search_recent_terms")
            state.update { it.copy(recentTerms = decodeRecentSearches(saved)) }
        }
    }

    private fun loadRecentUploads() {
        viewModelScope.launch {
            state.update { it.copy(recentLoading = true) }
            // Asks for uploads of the last 4 days. Failures are silent here: the list stays empty
            // and only the loading flag is cleared.
            val result = searchRepository.fetchRecent(days = 4)
            if (result is ApiResult.Success) {
                val data: SearchRecent? = result.value
                state.update {
                    it.copy(
                        recentUploads = data?.results ?: emptyList(),
                        recentLoading = false,
                    )
                }
            } else {
                state.update { it.copy(recentLoading = false) }
            }
        }
    }

    private fun loadCalendar() {
        // The month and filters are captured before launching; they are compared below to detect a
        // month change.
        val value = state.value
        // A calendar request still running (another month or the other filter) is cancelled.
        calendarJob?.cancel()
        calendarJob = viewModelScope.launch {
            state.update { it.copy(calLoading = true, dateError = null) }
            val result = searchRepository.fetchCalendar(
                month = monthKey(value.calYear, value.calMonth),
                courseId = value.courseId,
                purchasedOnly = value.datePurchasedOnly || value.hasCourse,
                tzOffsetMinutes = dayOffset,
            )
            when (result) {
                is ApiResult.Success -> {
                    val data: SearchCalendar? = result.value
                    val days = data?.days ?: emptyList()
                    val dayMap = days.associateBy { it.date }
                    // Drop the response if the user moved to another month meanwhile
                    if (state.value.calYear != value.calYear || state.value.calMonth != value.calMonth) {
                        return@launch
                    }
                    state.update { it.copy(calDays = dayMap, calLoading = false) }
                }

                is ApiResult.Failure -> state.update {
                    it.copy(
                        calLoading = false,
                        dateError = result.message ?: "Couldn't load the calendar",
                    )
                }

                else -> state.update { it.copy(calLoading = false) }
            }
        }
    }

    fun setTab(mode: SearchMode) {
        if (state.value.mode == mode) return
        state.update { it.copy(mode = mode) }
        // The calendar loads only on the first entry into date mode or after calDays was cleared,
        // and today is selected if no date has been chosen yet.
        if (mode == SearchMode.DATE && state.value.calDays.isEmpty()) {
            loadCalendar()
            if (state.value.selectedDate == null) selectDate(state.value.todayKey)
        }
    }

    fun shiftCalendarMonth(delta: Int) {
        // normalizeMonth returns the (year, month) pair that is stored; calDays is emptied so the
        // old month's markers are not shown during the load.
        val moved = normalizeMonth(state.value.calYear, state.value.calMonth, delta)
        state.update {
            it.copy(
                calYear = moved.first,
                calMonth = moved.second,
                calDays = emptyMap(),
            )
        }
        loadCalendar()
    }

    private fun persistRecentSearch(term: String) {
        val next = addRecentSearch(state.value.recentTerms, term)
        // Skips both the state update and the preference write when addRecentSearch returns an
        // equal list.
        if (next == state.value.recentTerms) return
        state.update { it.copy(recentTerms = next) }
        viewModelScope.launch {
            // Writes under the same key that loadRecentSearches reads at startup.
            preferences.putString("search_recent_terms", encodeRecentSearches(next))
        }
    }
}
