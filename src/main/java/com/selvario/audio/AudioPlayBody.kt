/*
 * Serializable body naming a track, an optional item that defaults to null, and the required enc
 * flag.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioPlayBody(
    val trackId: String,
    val itemId: String? = null,
    val enc: Boolean,
)
