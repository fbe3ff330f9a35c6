/*
 * Serializable page of feed items; missing fields decode as empty, false and null.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelItems(val items: List<ReelFeedItem> = emptyList(), val hasMore: Boolean = false, val next: String? = null)
