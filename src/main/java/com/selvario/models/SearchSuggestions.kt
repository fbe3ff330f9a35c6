/*
 * Carries a query, its optional corrected form and the suggested result items.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty values.
 */
@Serializable
data class SearchSuggestions(
    private val query : String = "",
    private val corrected : String? = null,
    val suggestions : List<SearchResultItem> = emptyList()
)
