/*
 * Serializable result data whose absent fields decode as no summary, no attempts, hasMore false
 * and next null.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class MyResults(
    val summary: ResultSummary? = null,
    val attempts: List<ResultAttempt> = emptyList(),
    val hasMore: Boolean = false,
    val next: String? = null
)
