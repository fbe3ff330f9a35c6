/*
 * Holds a serializable pay advance: the amount in paisa, recovered and remaining totals, a monthly
 * deduction and its recovery records.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when keys are missing.
 */
@Serializable
data class PayAdvance(
    val id: String = "",
    val kind: String = "",
    val currency: String = "",
    val amountPaisa: Long = 0,
    val recoveredPaisa: Long = 0,
    val leftPaisa: Long = 0,
    val perMonthPaisa: Long = 0,
    val givenOn: String? = null,
    val startPeriod: String = "",
    val status: String = "",
    val note: String = "",
    val recoveries: List<PayRecovery> = emptyList(),
)
