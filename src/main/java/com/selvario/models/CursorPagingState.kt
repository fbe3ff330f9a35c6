package com.selvario.models

/** A list loaded page by page: the items so far and the cursor of the next page. */
data class CursorPagingState<T>(
    val items: List<T> = emptyList(),
    val nextCursor: String? = null,
    val isLoading: Boolean = false,
)
