/*
 * Serializable day counts: each absent count decodes to null, while an absent source becomes
 * empty.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayDays(
    val monthDays: Double? = null,
    val serviceDays: Double? = null,
    val payableDays: Double? = null,
    val source: String = "",
)
