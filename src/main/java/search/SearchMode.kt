/*
 * Two-value mode switch with the values SEARCH and DATE.
 */
package search

enum class SearchMode { SEARCH, DATE }
