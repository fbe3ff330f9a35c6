package com.selvario.goods

import kotlinx.serialization.Serializable

/** A delivery method together with the address entered for it. */
@Serializable
data class SavedAddress(
    val method: String = "delivery",
    val address: ShipmentAddress? = null,
)
