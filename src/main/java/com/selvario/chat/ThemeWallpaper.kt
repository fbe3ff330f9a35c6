package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * A wallpaper of a given kind with its light and dark mode settings.
 */
@Serializable
data class ThemeWallpaper(
    val id: String,
    val name: String,
    val kind: String,
    val light: ThemeMode,
    val dark: ThemeMode,
)
