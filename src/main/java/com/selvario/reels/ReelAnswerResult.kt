package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * The result of an answer: was it right, what was correct, the explanation,
 * an optional explanation image (null when there is none) and an optional
 * outcome.
 */
@Serializable
data class ReelAnswerResult(
    val right: Boolean = false,
    val correct: List<String> = emptyList(),
    val explanation: String = "",
    val explanationImage: String? = null,
    val outcome: ReelOutcome? = null,
)
