/*
 * Serializable holder for one page of search results, carrying the query, counts and paging flags.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding can omit any field.
 */
@Serializable
data class SearchPage(
    val query: String = "",
    /** Corrected query; null otherwise. */
    val corrected: String? = null,
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false,
    val capped: Boolean = false,
    val results: List<SearchResultItem> = emptyList()
)
