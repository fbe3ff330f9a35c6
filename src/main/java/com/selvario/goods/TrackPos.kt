package com.selvario.goods

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Last known position. Wire keys are short: k s t la ln b v a. */
@Serializable
data class TrackPos(
    @SerialName("k") val key: String = "",
    @SerialName("s") val start: Long = 0,
    @SerialName("t") val end: Long = 0,
    @SerialName("la") val lat: Double = 0.0,
    @SerialName("ln") val lng: Double = 0.0,
    @SerialName("b") val bearing: Double = 0.0,
    @SerialName("v") val speed: Double = 0.0,
    @SerialName("a") val altitude: Double = 0.0,
) {
    // Printed with the short wire keys.
    override fun toString(): String =
        "TrackPos(k=$key, s=$start, t=$end, la=$lat, ln=$lng, b=$bearing, v=$speed, a=$altitude)"
}
