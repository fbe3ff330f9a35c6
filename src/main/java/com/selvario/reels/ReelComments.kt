package com.selvario.reels

import kotlinx.serialization.Serializable

/** Paged envelope for comments. */
@Serializable
data class ReelComments(
    val comments: List<ReelComment> = emptyList(),
    val hasMore: Boolean = false,
    val next: String? = null,
)
