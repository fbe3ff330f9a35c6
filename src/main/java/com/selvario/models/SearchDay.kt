/*
 * One serializable page of search results, with a total count, paging values and a flag for
 * further pages.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SearchDay(
    val date: String? = null,
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 30,
    val hasMore: Boolean = false,
    val results: List<SearchResultItem> = emptyList()
)
