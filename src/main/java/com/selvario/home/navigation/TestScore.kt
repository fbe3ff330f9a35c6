/*
 * Serializable navigation arguments for a score page, keyed by attempt id.
 */
package com.selvario.home.navigation

/**
 * Only attemptId is required; title and quizId default to null when omitted.
 */
@kotlinx.serialization.Serializable
data class TestScore(
    val attemptId: String,
    val title: String? = null,
    val quizId: String? = null
)
