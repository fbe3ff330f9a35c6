/*
 * Serializable price where omitted fields default to zero amounts, not free, and NPR.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioPrice(val list: Double = 0.0, val sale: Double = 0.0, val free: Boolean = false,
    val currency: String = "NPR")
