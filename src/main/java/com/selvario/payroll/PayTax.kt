package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Income tax summary. All money amounts are in paisa; every field is
 * optional when decoding.
 */
@Serializable
data class PayTax(
    val regimeName: String? = null,
    val incomePaisa: Long = 0L,
    val deductionsPaisa: Long = 0L,
    val taxableIncomePaisa: Long = 0L,
    val taxPaisa: Long = 0L,
    val rebatePaisa: Long = 0L,
    val alreadyWithheldPaisa: Long = 0L,
    val monthsLeft: Int = 0,
)
