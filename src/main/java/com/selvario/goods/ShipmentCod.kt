/*
 * Serializable record of a shipment's amounts in whole Long paisa, plus its state, zone and tax
 * rate.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentCod(
    val state: String = "none",
    val toCollectPaisa: Long = 0,
    val goodsPaisa: Long = 0,
    val deliveryPaisa: Long = 0,
    val zone: String = "",
    val paidPaisa: Long = 0,
    val taxPaisa: Long = 0,
    val taxRatePct: Double = 0.0,
    val taxName: String = ""
)
