package com.selvario.learn

import kotlinx.serialization.Serializable

/** The chapters of each course. */
@Serializable
data class LearnChapters(val courses: List<LearnCourseChapters> = emptyList())
