package com.selvario.learn

import kotlinx.serialization.Serializable

/** One chapter with its progress. */
@Serializable
data class LearnChapterProgress(
    val id: String,
    val title: String = "",
    val questions: Int = 0,
    val seen: Int = 0,
    val mastery: Double? = null,
    val expected: Double? = null,
    val lessons: Double = 0.0,
    val lessonsDone: Double = 0.0,
)
