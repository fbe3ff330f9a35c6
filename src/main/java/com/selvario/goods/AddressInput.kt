/*
 * Holds one address entry as a serializable value; every field has a default, so decoding
 * tolerates missing keys, and the coordinates stay null unless supplied.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class AddressInput(
    val method: String = "delivery",
    val name:String="",
    val phone:String="",
    val line:String="",
    val landmark:String="",
    val city:String="",
    val district:String="",
    val state:String="",
    val pin:String="",
    val lat: Double? = null,
    val lng: Double? = null,
    val acc: Double? = null,
)
