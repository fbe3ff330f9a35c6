package com.selvario.goods

import kotlinx.serialization.Serializable

// Cost settings. All money is in integer paisa; zones holds the per-zone delivery list.
@Serializable
data class GoodsPay(
    val mode: String = "included",
    val goodsPaisa: Long = 0L,
    val delivery: String = "none",
    val deliveryPaisa: Long = 0L,
    val zones: List<GoodsZone> = emptyList(),
    val otherPaisa: Long = 0L,
    val taxRatePct: Double = 0.0,
    val taxName: String = "",
)
