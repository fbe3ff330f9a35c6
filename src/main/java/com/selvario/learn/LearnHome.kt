package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Learn home payload. Every field is optional and falls back to its default.
 */
@Serializable
data class LearnHome(
    /** Whether the Learn feature is on */
    val on: Boolean = false,

    /** Feature settings */
    val settings: LearnSettings = LearnSettings(),

    /** Courses */
    val courses: List<LearnCourse> = emptyList(),

    /** Daily summary */
    val daily: LearnDailySummary = LearnDailySummary(),

    /** Today's test; null when there is none */
    val todayTest: LearnTest? = null,

    /** Pending test, if any */
    val pending: LearnTest? = null,

    /** Current streak count */
    val streak: Int = 0,
)
