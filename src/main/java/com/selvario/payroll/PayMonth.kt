/*
 * Serializable period record; every field has a default, so a payload missing any key still
 * decodes, with null for absent days.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayMonth(
    val periodKey: String = "",
    val calendar: String = "",
    val firstDay: String? = null,
    val lastDay: String? = null,
    val current: Boolean = false,
    val prev: String? = null,
    val next: String? = null,
)
