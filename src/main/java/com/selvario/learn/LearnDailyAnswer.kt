/*
 * Serializable record of one daily answer: its question id, the selected strings and whether it
 * was right.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnDailyAnswer(
    val questionId: String,
    val selected: List<String> = emptyList(),
    val right: Boolean = false,
)
