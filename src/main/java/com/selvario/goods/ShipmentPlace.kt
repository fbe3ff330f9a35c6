package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * A location (optional coordinates) with a place text and an optional time.
 */
@Serializable
data class ShipmentPlace(
    val lat: Double? = null,
    val lng: Double? = null,
    val place: String = "",
    val at: String? = null,
)
