/*
 * Serializable catalog that holds icons, patterns, wallpapers, bubbles and theme presets, together
 * with a version number and default modes.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any field still decodes; an empty object
 * yields version 1, default modes and empty collections.
 */
@Serializable
data class ThemeCatalog(
    val version: Int = 1,
    val defaults: ThemeModes = ThemeModes(),
    val icons: Map<String, String> = emptyMap(),
    val patterns: Map<String, ThemePattern> = emptyMap(),
    val wallpapers: List<ThemeWallpaper> = emptyList(),
    val bubbles: List<ThemeBubble> = emptyList(),
    val themes: List<ThemePreset> = emptyList(),
)
