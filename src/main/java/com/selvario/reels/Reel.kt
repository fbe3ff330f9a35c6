/*
 * Holds one reel's content, engagement counters, viewer flags and sell cards as an immutable
 * serializable value.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields decode as empty, zero, false or null, except
 * allowComments, which becomes true.
 */
@Serializable
data class Reel(
    val id: String = "",
    val caption: String = "",
    val tags: List<String> = emptyList(),
    val video: ReelVideo? = null,
    val likes: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val saves: Int = 0,
    val views: Int = 0,
    val liked: Boolean = false,
    val saved: Boolean = false,
    val allowComments: Boolean = true,
    val publishedAt: String? = null,
    val cards: List<ReelSellCard> = emptyList()
)
