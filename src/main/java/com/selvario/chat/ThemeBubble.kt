/*
 * Serializable bubble style that pairs an id and name with separate light and dark modes.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ThemeBubble(
    val id: String,
    val name: String,
    val light: ThemeMode,
    val dark: ThemeMode,
)
