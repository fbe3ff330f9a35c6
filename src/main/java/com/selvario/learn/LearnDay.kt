/*
 * Serializable per-day tally of answers and right ones; both counts default to zero when absent.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnDay(
    val day: String,
    val answers: Int = 0,
    val right: Int = 0
)
