package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * A theme preset: a wallpaper and bubble style with optional light and dark
 * mode settings.
 */
@Serializable
data class ThemePreset(
    val id: String,
    val name: String,
    val wallpaper: String,
    val bubble: String,
    val light: ThemeMode? = null,
    val dark: ThemeMode? = null,
)
