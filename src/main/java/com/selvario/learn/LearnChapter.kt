package com.selvario.learn

import kotlinx.serialization.Serializable

/** Chapter-level stats: question count, seen count and mastery, if known. */
@Serializable data class LearnChapter(
    val id: String, val title: String = "", val questions: Int = 0, val seen: Int = 0,
    val mastery: Double? = null,
)
