/*
 * Holds two serializable AudioTrack lists, tracks and books, each empty by default.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioFound(
    val tracks: List<AudioTrack> = emptyList(),
    val books: List<AudioTrack> = emptyList(),
)
