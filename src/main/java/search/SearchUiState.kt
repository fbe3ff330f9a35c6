/*
 * Holds the search screen's state as one immutable value, with fields grouped for search mode and
 * date mode plus a mode value. Since every field is a val, any change is made by copy. Derived
 * getters recompute from the current fields on each read, so they never go stale.
 */
package search

import com.selvario.models.SearchCalendarDay
import com.selvario.models.SearchResultItem

data class SearchUiState(
    val courseId: String? = null,
    val courseTitle: String? = null,

    val mode: SearchMode = SearchMode.SEARCH,

    // ── Search mode ──
    val query: String = "",
    val filters: SearchFilters = SearchFilters(),

    val recentTerms: List<String> = emptyList(),
    val recentUploads: List<SearchResultItem> = emptyList(),
    val recentLoading: Boolean = true,

    val suggestions: List<SearchResultItem> = emptyList(),

    val results: List<SearchResultItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val capped: Boolean = false,
    val corrected: String? = null,
    val isSearching: Boolean = false,
    val isLoadingMore: Boolean = false,
    val searchError: String? = null,
    val searched: Boolean = false,

    // ── Date mode ──
    val calYear: Int = 2000,
    val calMonth: Int = 1,
    val calDays: Map<String, SearchCalendarDay> = emptyMap(),
    val calLoading: Boolean = false,
    val todayKey: String = "",

    val selectedDate: String? = null,
    val datePurchasedOnly: Boolean = true,
    val dayResults: List<SearchResultItem> = emptyList(),
    val dayTotal: Int = 0,
    val dayPage: Int = 0,
    val dayHasMore: Boolean = false,
    val dayLoading: Boolean = false,
    val dayLoadingMore: Boolean = false,
    val dateError: String? = null,
) {
    /**
     * Course scoping depends only on courseId; courseTitle is not checked.
     */
    val hasCourse: Boolean get() = courseId != null

    /**
     * Whitespace is trimmed before counting, so " a " has length 1 and is invalid while "ab" is
     * valid.
     */
    val isQueryValid: Boolean get() = query.trim().length >= 2

    /** Course mode: study types only. Global mode: all types. */
    val visibleTypes: List<String>
        get() = if (hasCourse) studyTypes else allTypes
}
