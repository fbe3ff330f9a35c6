package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PaySlipRow(
    val id: String = "",
    val periodKey: String = "",
    val calendar: String = "",
    val firstDay: String? = null,
    val lastDay: String? = null,
    val title: String = "",
    val extra: Boolean = false,
    val status: String = "",
    val netPaisa: Long = 0,
    val paidPaisa: Long = 0,
    val currency: String = ""
)
