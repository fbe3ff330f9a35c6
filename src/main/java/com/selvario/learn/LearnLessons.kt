package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Lesson-completion counter: done out of total lessons.
 */
@Serializable
data class LearnLessons(
    val total: Double = 0.0,

    val done: Double = 0.0,
)
