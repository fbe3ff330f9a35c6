package com.selvario.reels

import kotlinx.serialization.Serializable

/** A reel answer submission. */
@Serializable
internal data class ReelAnswerBody(
    val reelId: String,
    val questionId: String,
    val selected: List<String>,
    val secs: Int,
)
