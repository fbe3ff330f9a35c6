/*
 * Serializable month of search days; defaults let any missing key still decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SearchCalendar(
    val month        : String? = null,
    val tzOffsetMinutes : Int?    = null,
    val days         : List<SearchCalendarDay> = emptyList()
)
