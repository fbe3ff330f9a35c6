/*
 * Serializable price holding list and sale amounts, a free flag and a currency code.
 */
package com.selvario.reels

import kotlinx.serialization.Serializable

@Serializable
data class ReelPrice(
    val list: Double = 0.0,
    val sale: Double = 0.0,
    val free: Boolean = false,
    val currency: String = "NPR"
)
