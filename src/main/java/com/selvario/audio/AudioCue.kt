/*
 * Serializable cue pairing time t with text, each defaulting when absent.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioCue(
    val t: Double = 0.0,
    val text: String = "",
) {
    companion object
}
