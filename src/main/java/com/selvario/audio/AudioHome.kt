/*
 * Every field has a default, so input missing a key decodes as on, title "Audio", skips 10 and 30,
 * placement "auto".
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioHome(
    val on: Boolean = true,
    val title: String = "Audio",
    val subtitle: String = "",
    val skipBack: Int = 10,
    val skipForward: Int = 30,
    val placement: String = "auto",
    val sections: List<AudioSection> = emptyList(),
)
