/*
 * Holds one shipment as an immutable value that kotlinx.serialization can encode and decode,
 * grouping owner, status, method, items, address, partner, attempts, history, steps, office and
 * tracking data; changes are made with copy().
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any field; the At fields
 * stay nullable strings with no parsing here, open starts true and method starts as "delivery".
 */
@Serializable
data class Shipment(
    val id              : String = "",
    val code            : String = "",
    val ownerType       : String = "",
    val ownerId         : String? = null,
    val ownerName       : String = "",
    val status          : ShipmentStatus = ShipmentStatus(),
    val statusAt        : String? = null,
    val open            : Boolean = true,
    val method          : String = "delivery",
    val items           : List<GoodsItem> = emptyList(),
    val itemsText       : String = "",
    val address         : ShipmentAddress? = null,
    val partner         : ShipmentPartner? = null,
    val attempts        : Int = 0,
    val createdAt       : String? = null,
    val deliveredAt     : String? = null,
    val needsAddress    : Boolean = false,
    val confirmedAt     : String? = null,
    val can             : ShipmentCan = ShipmentCan(),
    val cod             : ShipmentCod = ShipmentCod(),
    val history         : List<ShipmentHistory> = emptyList(),
    val steps           : List<ShipmentStep> = emptyList(),
    val office          : GoodsOffice? = null,
    val deliveryCode    : String? = null,
    val live            : ShipmentLive? = null,
    val lastPlace       : ShipmentPlace? = null,
    val proof           : ShipmentProof? = null,
)
