package com.selvario.chat.office

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory handoff of a search query. [setQuery] stores a non-blank value in [queryFlow];
 * [takeQuery] returns the current value and clears it.
 */
object SearchQuery {
    private val _query = MutableStateFlow<String?>(null)
    val queryFlow: StateFlow<String?> = _query
    /**
     * Blank input is ignored, so any earlier query stays stored.
     */
    fun setQuery(phone: String) { if (phone.isNotBlank()) _query.value = phone }
    /**
     * Each stored query is returned once; later calls get null.
     */
    fun takeQuery(): String? = _query.value.also { _query.value = null }
}
