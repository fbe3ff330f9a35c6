/*
 * Carries one shipment address as a serializable value; text fields default to empty and
 * coordinates to null, so keys missing from input still decode.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentAddress(
    val name: String = "",
    val phone: String = "",
    val line: String = "",
    val landmark: String = "",
    val city: String = "",
    val district: String = "",
    val state: String = "",
    val pin: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val text: String = ""
)
