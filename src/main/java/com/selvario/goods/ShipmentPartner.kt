package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Who or what is carrying this part of the trip: a rider, or another kind of
 * carrier named by [kind].
 */
@Serializable
data class ShipmentPartner(
    val kind: String = "rider",
    val name: String = "",
    val phone: String = "",
    val vehicle: String = "",
    val company: String = "",
    val trackingId: String = "",
    val trackingUrl: String = "",     // link to the carrier's tracking page
)
