/*
 * Serializable set of ID and topic lists plus options; every field has a default, so an empty JSON
 * object decodes.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnMakeBody(
    val courseIds: List<String> = emptyList(),
    val chapterIds: List<String> = emptyList(),
    val topics: List<String> = emptyList(),
    val count: Int = 10,
    val mode: String = "mixed",
    val durationMins: Int? = null,
    val practice: Boolean = false,
)
