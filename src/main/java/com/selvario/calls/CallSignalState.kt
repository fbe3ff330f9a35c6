/*
 * Serializable signalling snapshot; missing fields decode as null or an empty candidate list.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

@Serializable
public data class CallSignalState(
    val offer: String? = null,
    val answer: String? = null,
    val candidates: List<IceCandidate> = emptyList(),
    val peerDevice: String? = null,
)
