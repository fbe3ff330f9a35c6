/*
 * Serializable list of LearnTest items plus a hasMore flag, each defaulting to empty or false when
 * absent.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnHistory(
    val tests: List<LearnTest> = emptyList(),
    val hasMore: Boolean = false
)
