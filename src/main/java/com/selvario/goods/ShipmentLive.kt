/*
 * Serializable live state: nullable pos and etaMin, map defaulting to true.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
public data class ShipmentLive(
    val key: String = "",
    val pos: TrackPos? = null,
    val etaMin: Int? = null,
    val map: Boolean = true,
)
