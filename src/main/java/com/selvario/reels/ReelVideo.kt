/*
 * Serializable video metadata; each field has a default, so absent keys decode to empty, null or
 * zero.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelVideo(
    val url: String = "",
    val poster: String? = null,
    val posterLow: String? = null,
    val duration: Double = 0.0,
    val width: Int = 0,
    val height: Int = 0
)
