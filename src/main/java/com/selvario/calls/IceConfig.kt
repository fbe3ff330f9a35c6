/*
 * Serializable ICE setup grouping servers, relay flag, policy and audio profile.
 */
package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults, such as kind "p2p" and policy "all".
 */
@Serializable
data class IceConfig(
    val kind: String = "p2p",
    val iceServers: List<IceServer> = emptyList(),
    val ttlSec: Int = 0,
    val relay: Boolean = false,
    val servers: List<String> = emptyList(),
    val policy: String = "all",
    val audio: AudioProfile = AudioProfile(),
)
