/*
 * Serializable pairing of a currency code with goods sets; both fields have defaults.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class GoodsForProduct(
    val currency: String = "NPR",
    val sets: List<GoodsSet> = emptyList()
)
