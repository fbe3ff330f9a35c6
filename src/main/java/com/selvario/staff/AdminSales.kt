/*
 * Serializable sales figures; every field has a default, so absent keys decode as zero, or null
 * for changePct.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminSales(
    val today: Double = 0.0,
    val orders: Int = 0,
    val refunds: Int = 0,
    val refundAmount: Double = 0.0,
    val net: Double = 0.0,
    val yesterday: Double = 0.0,
    val changePct: Double? = null,
    val month: Double = 0.0,
    val monthOrders: Int = 0,
)
