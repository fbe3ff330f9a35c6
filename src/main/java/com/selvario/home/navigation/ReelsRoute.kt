/*
 * Serializable route arguments: a required reel id, plus an optional comment id that defaults to
 * null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ReelsRoute(
    val reelId: String,
    val commentId: String? = null
)
