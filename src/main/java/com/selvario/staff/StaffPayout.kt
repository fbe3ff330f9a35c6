/*
 * Holds one staff payout record for kotlinx.serialization; every property has a default, so keys
 * missing from the input decode to an empty string, null or zero.
 */
package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName repeats its property name, so the serialized keys match the names here.
 */
@Serializable
data class StaffPayout(
    @SerialName("id") val id: String = "",
    val reference: String? = null,
    @SerialName("at") val at: String? = null,
    @SerialName("through") val through: String? = null,
    @SerialName("sales") val sales: Int = 0,
    @SerialName("gross") val gross: Double = 0.0,
    @SerialName("vat") val vat: Double = 0.0,
    @SerialName("tds") val tds: Double = 0.0,
    @SerialName("charges") val charges: Double = 0.0,
    @SerialName("net") val net: Double = 0.0
)
