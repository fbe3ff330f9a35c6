/*
 * Pairs an id with its meaning as a serializable value; missing keys fall back to defaults.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class GoodsChanged(
    val id: String = "",
    val meaning: String = ""
)
