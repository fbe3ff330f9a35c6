/*
 * Serializable shipment page whose fields all default, so absent keys still decode.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
public data class ShipmentPage(
    val shipments: List<Shipment> = emptyList(),
    val next: String? = null,
    val needsAddress: Int = 0,
    val saved: SavedAddress? = null,
)
