/*
 * Serializable shipment flags where delivery and pickup default to true, and editAddress and
 * confirm default to false.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentCan(
    val editAddress: Boolean = false,
    val confirm: Boolean = false,
    val delivery: Boolean = true,
    val pickup: Boolean = true
)
