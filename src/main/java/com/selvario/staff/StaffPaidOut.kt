/*
 * Serializable payout totals; each field defaults when its key is absent.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffPaidOut(
    val amount: Double = 0.0,
    val payouts: Int = 0,
    val last: String? = null
)
