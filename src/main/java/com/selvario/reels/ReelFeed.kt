package com.selvario.reels

import kotlinx.serialization.Serializable

/** Paginated feed. */
@Serializable
data class ReelFeed(
    val items: List<ReelFeedItem> = emptyList(),
    val cursor: String? = null,
    val hasMore: Boolean = false,
)
