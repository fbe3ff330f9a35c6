/*
 * Serializable sale record with an amount in paisa; every field has a default, and at may be null.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable data class PaySale(
    val student: String = "",
    val title: String = "",
    val amountPaisa: Long = 0,
    val at: String? = null,
)
