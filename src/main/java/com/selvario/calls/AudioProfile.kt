/*
 * Serializable audio settings where every field has a default, so decoding a body that omits a
 * field fills in that field's default.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * The defaults order the rates as min 12, start 24 and max 32 kbps, but the class does not enforce
 * that order.
 */
@Serializable data class AudioProfile(
    val codec: String = "opus",
    val maxKbps: Int = 32, val startKbps: Int = 24, val minKbps: Int = 12,
    val ptimeMs: Int = 20, val fec: Boolean = true, val dtx: Boolean = true,
    val ladder: List<AudioStep> = emptyList()
)
