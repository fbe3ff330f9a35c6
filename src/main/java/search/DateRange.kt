/*
 * Pairs each preset date window's display label with its day count, which ANY leaves null.
 */
package search

/** Date-range preset filter. */
enum class DateRange(val label: String, val days: Int?) {
    ANY("Any time", null),
    WEEK("Last 7 days", 7),
    MONTH("Last 30 days", 30),
    QUARTER("Last 3 months", 90),
}
