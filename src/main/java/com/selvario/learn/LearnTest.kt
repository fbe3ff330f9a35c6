/*
 * Holds one test's details for kotlinx.serialization; only id has no default, so input without id
 * fails to decode, while other missing fields take their defaults.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnTest(
    val id: String,
    val title: String = "",
    val kind: String = "",
    val totalQuestions: Int = 0,
    val totalMarks: Double = 0.0,
    val duration: Int? = null,
    val isPracticeMode: Boolean = false,
    val attempts: Int = 0,
    val lastScore: Double? = null,
    val lastAt: String? = null,
    val createdAt: String? = null,
    val day: String? = null,
    val chapterCount: Int = 0
)
