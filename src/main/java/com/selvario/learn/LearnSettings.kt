/*
 * Holds learn settings as a serializable record.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class LearnSettings(
                val maxQuestions: Int = 30,
                val aiPicks: Boolean = true,  // defaults on
                val dailyCount: Int = 5,
                val dailyTest: LearnDailyTestSetting = LearnDailyTestSetting(),
)
