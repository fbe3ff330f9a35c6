/*
 * Serializable page of PaySlipRow items with a total; page defaults to 1 when absent.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable data class PaySlipPage(
    val items: List<PaySlipRow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
)
