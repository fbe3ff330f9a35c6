package com.selvario.calls

import kotlinx.serialization.Serializable

/** Packet loss percentage and bitrate in kbps for one audio step. */
@Serializable
data class AudioStep(
    val lossPct: Double = 0.0,
    val kbps: Int = 32,
)
