/*
 * Serializable per-day tally of total, answered and right counts, plus a done flag.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnDailySummary(
    val day: String = "",
    val total: Int = 0,
    val answered: Int = 0,
    val right: Int = 0,
    val done: Boolean = false,
)
