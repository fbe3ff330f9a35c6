/*
 * Holds a month's teaching pay as a serializable value; every property has a default, so keys
 * missing from JSON decode to it.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Money amounts are whole paisa stored as Long.
 */
@Serializable
data class PayTeaching(
    val month: PayMonth? = null,
    val plan: PayPlanRef? = null,
    val currency: String = "",
    val note: String = "",
    val lines: List<PayTeachLine> = emptyList(),
    val payablePaisa: Long = 0,
    val guaranteePaisa: Long = 0,
    val topUpPaisa: Long = 0,
    val shownOnlyPaisa: Long = 0,
    val classes: List<PayClass> = emptyList(),
    val papers: Int = 0,
    val students: Int = 0,
)
