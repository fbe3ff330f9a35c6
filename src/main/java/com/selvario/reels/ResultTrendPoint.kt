/*
 * One trend entry pairing the at string with a percentage.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class ResultTrendPoint(
    val at: String = "",
    val percentage: Double = 0.0,
)
