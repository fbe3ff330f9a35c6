package com.selvario.chat

import kotlinx.serialization.Serializable

/** One wallpaper/theme choice:
 *  - theme: theme id, "default" unless set
 *  - bubble: bubble style; null when not set
 *  - photo: the user's own image; null when not set
 *  - dim: photo backdrop darkening, 0.35 unless set */
@Serializable
data class ThemePick(
    val theme: String = "default",
    val wallpaper: String? = null,
    val bubble: String? = null,
    val photo: String? = null,
    val dim: Float = 0.35f,
)
