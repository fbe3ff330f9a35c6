/*
 * Bundles staff earnings for a from–to range: totals, per-day rows, per-product rows, waiting and
 * paid-out summaries.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding tolerate missing keys.
 */
@Serializable
data class StaffEarnings(
    val from: String = "",
    val to: String = "",
    val currency: String = "",
    val totals: StaffTotals = StaffTotals(),
    val days: List<StaffDay> = emptyList(),
    val products: List<StaffProductEarning> = emptyList(),
    val waiting: StaffWaiting = StaffWaiting(),
    val paidOut: StaffPaidOut = StaffPaidOut(),
)
