/*
 * Holds one question as a serializable record.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Only id is required; options stay empty and correct stays null unless supplied.
 */
@Serializable
data class LearnQuestion(
    val id: String,
    val type: String = "mcq_single",
    val text: String = "",
    val image: String? = null,
    val options: List<LearnOption> = emptyList(),
    val correct: List<String>? = null,
    val explanation: String? = null,
    val explanationImage: String? = null,
)
