package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key;
 * missing scores, counts and times stay null, which keeps them distinct from a real zero.
 */
@Serializable
data class ResultAttempt(
    val attemptId: String = "",
    val testId: String = "",
    val title: String = "",
    val status: String = "",
    val waiting: Boolean = false,
    val resultAt: String? = null,
    val percentage: Double? = null,
    val marks: Double? = null,
    val totalMarks: Double? = null,
    val questions: Int? = null,
    val passed: Boolean? = null,
    val seconds: Long? = null,
    val at: String = ""
)
