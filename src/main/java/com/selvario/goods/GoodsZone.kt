/*
 * Serializable zone with a name and a paisa amount; both defaults let decoding tolerate missing
 * keys.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class GoodsZone(
    val name: String = "",
    val paisa: Long = 0L,
)
