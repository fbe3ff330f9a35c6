/*
 * Serializable record where missing keys decode to an empty title, a null at, and zero minutes.
 */
package com.selvario.payroll

import kotlinx.serialization.Serializable

@Serializable
data class PayClass(
    val title: String = "",
    val at: String? = null,
    val minutes: Double = 0.0,
)
