/*
 * Serializable daily test setting that defaults to on with a size of 25, also when those fields
 * are absent in decoded data.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnDailyTestSetting(
    val on: Boolean = true,
    val size: Int = 25,
)
