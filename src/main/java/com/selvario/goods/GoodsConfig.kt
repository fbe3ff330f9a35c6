package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Goods configuration. Every field has a default, so missing keys fall back to it.
 */
@Serializable
data class GoodsConfig(
    val on: Boolean = false,
    val delivery: Boolean = true,
    val pickup: Boolean = true,
    val askLocation: Boolean = true,
    val office: GoodsOffice = GoodsOffice(),
    val region: GoodsRegion = GoodsRegion(),
    val liveMap: Boolean = true,
)
