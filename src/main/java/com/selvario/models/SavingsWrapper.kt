/*
 * Serializable price comparison between separate courses and a package; every field defaults to
 * null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SavingsWrapper(
    val individualCoursesPrice: Double? = null,
    val packagePrice: Double? = null,
    val totalSavings: Double? = null,
    val savingsPercentage: Double? = null,
    val currency: String? = null,
)
