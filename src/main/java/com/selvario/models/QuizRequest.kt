package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * QuizRequest
 *
 * Request object that identifies a quiz.
 *
 * Fields:
 * - id: The identifier of the quiz.
 * - platform: The platform the request is made for, if any.
 */

@Serializable
data class QuizRequest(
    val id: String,
    val platform: String?,
)
