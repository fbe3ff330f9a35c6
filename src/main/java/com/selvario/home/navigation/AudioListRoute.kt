/*
 * Serializable data carrying an audio source and a title that defaults to "Audio".
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AudioListRoute(
    val source: String,
    val title: String = "Audio"
)
