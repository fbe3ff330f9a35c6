/*
 * Serializable audio settings, off by default, with skip amounts of 10 back and 30 forward, and
 * placement "auto".
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioConfig(
    val on: Boolean = false,
    val title: String = "Audio",
    val subtitle: String = "",
    val skipBack: Int = 10,
    val skipForward: Int = 30,
    val placement: String = "auto",
)
