package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * A saved pay slip: the summary fields shared with [PaySlipRow], followed by the
 * detail breakdown.
 */
@Serializable
data class PaySlip(
    val id: String = "",
    val periodKey: String = "",
    val calendar: String = "",
    val firstDay: String? = null,
    val lastDay: String? = null,
    val title: String = "",
    val extra: Boolean = false,
    val status: String = "",
    val netPaisa: Long = 0L,
    val paidPaisa: Long = 0L,
    val currency: String = "",

    // Detail fields; empty or null when not present.
    val name: String = "",
    val code: String = "",
    val fiscalYear: String = "",
    val grossPaisa: Long = 0L,
    val deductionsPaisa: Long = 0L,
    val employerPaisa: Long = 0L,
    val taxPaisa: Long = 0L,
    val lines: List<PayLine> = emptyList(),
    val days: PayDays? = null,
    val tax: PayTax? = null,
    val paidTo: String = "",
    val note: String = "",
) {
    /** The summary row of this slip, built from its first eleven fields. */
    fun toPaySlipRow(): PaySlipRow = PaySlipRow(
        id = id,
        periodKey = periodKey,
        calendar = calendar,
        firstDay = firstDay,
        lastDay = lastDay,
        title = title,
        extra = extra,
        status = status,
        netPaisa = netPaisa,
        paidPaisa = paidPaisa,
        currency = currency,
    )
}
