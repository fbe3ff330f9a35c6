/*
 * Holds one serializable ICE candidate; defaults let payloads omitting any field still decode.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class IceCandidate(
    val candidate: String = "",
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null
)
