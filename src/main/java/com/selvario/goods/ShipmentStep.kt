package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentStep(
    val meaning: String = "",
    val name: String = "",
    val state: String = "todo",
    val at: String? = null
)
