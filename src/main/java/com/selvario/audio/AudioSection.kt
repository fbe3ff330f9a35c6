/*
 * Serializable section of tracks in which every field has a default, so absent keys decode to
 * those defaults.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioSection(
    val id: String = "", val title: String = "", val layout: String = "cards",
    val source: String = "manual", val more: String? = null,
    val items: List<AudioTrack> = emptyList(),
)
