/*
 * Serializable snapshot of pass chance, score range, target gap and boosts.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; aheadOf stays null unless
 * supplied.
 */
@Serializable
data class LearnSuccess(
    val passChance: Double = 0.0,
    val expectedPct: Double = 0.0,
    val low: Double = 0.0,
    val high: Double = 0.0,
    val targetPct: Double = 40.0,
    val gapPct: Double = 0.0,
    val examQuestions: Int = 100,
    val negative: Double = 0.0,
    val basedOn: Int = 0,
    val boosts: List<LearnBoost> = emptyList(),
    val aheadOf: Double? = null,
    val rankedStudents: Int = 0,
)
