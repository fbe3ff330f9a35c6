/*
 * Holds one serializable incentive line, with whole-number amounts, status fields and an optional
 * linked PaySale.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that lacks any field.
 */
@Serializable
data class PayIncentiveLine(
    val id: String = "",
    val kind: String = "",
    val ruleName: String = "",
    val basisPaisa: Long = 0L,
    val bp: Double? = null,
    val paisa: Long = 0L,
    val level: Int = 0,
    val at: String? = null,
    val note: String = "",
    val paid: Boolean = false,
    val sale: PaySale? = null,
)
