package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Staff earnings card: today / yesterday / month totals, a daily chart, the
 * month-over-month change, waiting and paid-out amounts, and the latest sales.
 *
 * - `lastMonthSameDays` and `monthChangePct` may be null.
 */
@Serializable
data class StaffEarningsCard(
    val currency: String = "",
    val today: StaffTotals = StaffTotals(),
    val yesterday: StaffTotals = StaffTotals(),
    val month: StaffTotals = StaffTotals(),
    val lastMonthSameDays: Double? = null,
    val monthChangePct: Double? = null,
    val chart: List<StaffDay> = emptyList(),
    val waiting: StaffWaiting = StaffWaiting(),
    val paidOut: StaffPaidOut = StaffPaidOut(),
    val latest: List<StaffSale> = emptyList(),
)
