/*
 * Serializable page of starred items plus an optional cursor, both defaulting to empty or null
 * when absent from input.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class StarredPage(val items: List<StarredItem> = emptyList(), val nextCursor: String? = null)
