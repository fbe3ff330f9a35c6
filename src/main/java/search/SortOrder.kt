/*
 * Sort orders, each pairing a value string with a readable label.
 */
package search

enum class SortOrder(val value: String, val label: String) {
    RELEVANCE("relevance", "Most relevant"),
    NEWEST("newest", "Newest first"),
    OLDEST("oldest", "Oldest first"),
}
