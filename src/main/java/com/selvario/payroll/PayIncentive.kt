package com.selvario.payroll

import kotlinx.serialization.Serializable

/** A monthly incentive summary. */
@Serializable
data class PayIncentive(
    val month: PayMonth? = null,
    val currency: String = "",
    val workedOutAt: String? = null,
    val plan: PayPlanRef? = null,
    val targetPaisa: Long? = null,
    val attainmentBp: Double? = null,
    val totals: PayIncentiveTotals = PayIncentiveTotals(),
    val lines: List<PayIncentiveLine> = emptyList(),
)
