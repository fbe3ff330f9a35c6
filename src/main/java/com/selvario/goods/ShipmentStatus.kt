/*
 * Serializable shipment status record; absent fields decode to empty strings, except color, which
 * becomes gray.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentStatus(
    val key: String = "",
    val name: String = "",
    val meaning: String = "",
    val color: String = "gray",
    val text: String = ""
)
