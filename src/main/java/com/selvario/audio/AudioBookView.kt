/*
 * Serializable bundle of an optional book, its tracks, access state and item id; every field has a
 * default.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioBookView(
    val book: AudioBook? = null,
    val parts: List<AudioTrack> = emptyList(),
    val access: AudioAccess = AudioAccess(),
    val itemId: String? = null,
)
