/*
 * Serializable holder of StaffSale items and an optional next value; absent fields take defaults.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffSales(
    val items: List<StaffSale> = emptyList(),
    val next: String? = null,
)
