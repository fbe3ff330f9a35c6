/*
 * Holds serializable light and dark ThemeMode values, each defaulting to ThemeMode().
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ThemeModes(
    val light: ThemeMode = ThemeMode(),
    val dark: ThemeMode = ThemeMode()
)
