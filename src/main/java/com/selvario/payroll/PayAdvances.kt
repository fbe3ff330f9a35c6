/*
 * Serializable holder of PayAdvance items; any missing key decodes to its default.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayAdvances(
    val items: List<PayAdvance> = emptyList(),
    val leftPaisa: Long = 0,
    val currency: String = "",
)
