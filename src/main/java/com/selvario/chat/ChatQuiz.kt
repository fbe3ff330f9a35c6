/*
 * Serializable quiz state for a chat, whose getOptionShare turns per-option answer counts into
 * fractions of the answered total.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatQuiz(
    val options: List<ChatQuizOption> = emptyList(),
    val image: String? = null,
    val revealAt: String? = null,
    val revealed: Boolean = false,
    val answered: Int = 0,
    val day: String? = null,
    val no: Int = 1,
    val of: Int = 1,
    val mine: List<Int>? = null,
    val correct: Int? = null,
    val right: Int? = null,
    val counts: List<Int>? = null,
    val explanation: String? = null,
    val explanationImage: String? = null
) {
    /** Share of all answers that picked the option at [index], clamped to 0..1. */
    fun getOptionShare(index: Int): Float {
        // A zero or negative total returns 0 rather than dividing by zero.
        if (answered <= 0) return 0f
        // Null counts or an index past the list end count as zero.
        val count = counts?.getOrNull(index) ?: 0
        // For example, count 5 with answered 4 gives 1.25, clamped to 1.
        return (count.toFloat() / answered.toFloat()).coerceIn(0f, 1f)
    }
}
