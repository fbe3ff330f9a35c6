/*
 * Decoded reply of GoodsApi.watchStatus, carrying a live flag, an optional TrackPos position and
 * leaseSec.
 */
package com.selvario.goods

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the payload decode as false, empty, null or
 * zero.
 */
@Serializable
data class WatchAnswer(
    val live: Boolean = false,
    val key: String = "",
    val pos: TrackPos? = null,
    val line: String = "",
    val etaMin: Int? = null,
    val leaseSec: Int = 0,
)
