/*
 * Calendar grid cell; day and key are both null for padding cells.
 */
package search

data class MonthCell(
    val day: Int?,
    val key: String?,
)
