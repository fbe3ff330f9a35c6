package com.selvario.goods

import kotlinx.serialization.Serializable

// Contact details of an office, with optional coordinates.
@Serializable
data class GoodsOffice(
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val hours: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)
