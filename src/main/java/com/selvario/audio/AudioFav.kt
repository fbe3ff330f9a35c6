/*
 * Holds two serializable Boolean flags, fav and changed, both false by default.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioFav(
    val fav: Boolean = false,
    val changed: Boolean = false,
)
