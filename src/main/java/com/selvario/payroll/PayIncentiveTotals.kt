package com.selvario.payroll

import kotlinx.serialization.Serializable

/** Incentive totals in paisa, with a count. */
@Serializable
data class PayIncentiveTotals(
    val salesPaisa: Long = 0,
    val ownPaisa: Long = 0,
    val overridePaisa: Long = 0,
    val bonusPaisa: Long = 0,
    val capCutPaisa: Long = 0,
    val takenBackPaisa: Long = 0,
    val netPaisa: Long = 0,
    val count: Int = 0,
)
