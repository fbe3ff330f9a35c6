/*
 * Serializable page of AudioTrack items; defaults are an empty list, page 1 and more false.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioPage(
    val items: List<AudioTrack> = emptyList(),
    val page: Int = 1,
    val more: Boolean = false
)
