package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * One row of the reel feed. [type] defaults to `"reel"`.
 */
@Serializable
data class ReelFeedItem(
    val type: String = "reel",
    val key: String = "",
    val reelId: String? = null,
    val reel: Reel? = null,
    val question: ReelQuestion? = null,
    val cards: List<ReelSellCard> = emptyList(),
    val notice: ReelNotice? = null,
    val own: Boolean = false,
)
