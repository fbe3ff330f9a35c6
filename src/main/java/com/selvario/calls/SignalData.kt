/*
 * Serializable signaling payload in which every field is nullable and decodes to null when
 * omitted.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
data class SignalData(
    val sdp: String? = null,
    val candidates: List<IceCandidate>? = null,
    val fresh: Boolean? = null,
    val muted: Boolean? = null,
)
