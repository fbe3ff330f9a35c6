/*
 * Serializable goods entry; every field has a default, so an empty object decodes with qty one.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

@Serializable
data class GoodsItem(
    val id: String? = null,
    val name: String = "",
    val description: String = "",
    val qty: Int = 1,
    val photos: List<String> = emptyList()
)
