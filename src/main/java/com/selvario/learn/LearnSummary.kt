/*
 * Carries a serializable learning-progress summary; every field has a default, so decoding fills
 * absent keys with zero, null or a default LearnLessons.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * The nullable rates default to null rather than zero, so an unset value stays distinct from a
 * real zero.
 */
@Serializable
data class LearnSummary(
    val questions: Int = 0,
    val seen: Int = 0,
    val coverage: Double = 0.0,
    val mastery: Double? = null,
    val accuracy: Double? = null,
    val avgSecs: Double? = null,
    val slowShare: Double? = null,
    val lessons: LearnLessons = LearnLessons(),
    val practiceTests: Int = 0,
    val streak: Int = 0,
)
