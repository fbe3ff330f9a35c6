/*
 * Serializable history entry where only id and at may be null; other fields default to empty text.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentHistory(
    val id: String? = null,
    val name: String = "",
    val meaning: String = "",
    val note: String = "",
    val place: String = "",
    val at: String? = null,
    val by: String = ""
)
