/*
 * Serializable holder pairing a day count, default 4, with a list of result items.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SearchRecent(
    val days: Int = 4,
    val results: List<SearchResultItem> = emptyList()
)
