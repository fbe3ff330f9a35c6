package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Proof of receipt: who received the shipment and when.
 */
@Serializable
data class ShipmentProof(
    val receivedBy: String = "",
    val at: String? = null,
)
