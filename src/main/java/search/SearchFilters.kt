/*
 * Search filter choices, whose defaults apply no filtering, plus a count of active filters.
 */
package search

data class SearchFilters(
    val types: Set<String> = emptySet(),
    val purchasedOnly: Boolean = false,
    val sort: SortOrder = SortOrder.RELEVANCE,
    val uploaded: DateRange = DateRange.ANY,
) {
    /**
     * Counts non-empty types, purchasedOnly and a non-ANY upload range, so the result is 0 to 3;
     * sort never counts.
     */
    val countActiveFilters: Int
        get() = listOf(
            types.isNotEmpty(),
            purchasedOnly,
            uploaded != DateRange.ANY,
        ).count { it }
}
