/*
 * Serializable dues totals that pair Double amounts with Int counts, all zero when a field is
 * absent.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminDues(
    val outstanding: Double = 0.0,
    val enrollments: Int = 0,
    val overdueAmount: Double = 0.0,
    val overdueCount: Int = 0,
)
