/*
 * Serializable pair of name and basis strings, both defaulting to empty.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayPlanRef(
    val name: String = "",
    val basis: String = "",
)
