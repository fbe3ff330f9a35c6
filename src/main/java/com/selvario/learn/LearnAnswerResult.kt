/*
 * Serializable answer result; every field except questionId has a default, so absent keys decode,
 * with streak left null.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable data class LearnAnswerResult(
    val questionId: String,
    val right: Boolean = false,
    val correct: List<String> = emptyList(),
    val explanation: String? = null,
    val answered: Int = 0,
    val total: Int = 0,
    val rightCount: Int = 0,
    val done: Boolean = false,
    val streak: Int? = null,
)
