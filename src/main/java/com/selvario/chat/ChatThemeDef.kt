package com.selvario.chat

import kotlinx.serialization.Serializable

// ── Themes ──

@Serializable
data class ChatThemeDef(
    val id: String,
    val name: String,
    val light: ThemeMode = ThemeMode(),
    val dark: ThemeMode = ThemeMode(),
)
