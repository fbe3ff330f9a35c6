package com.selvario.chat

import kotlinx.serialization.Serializable

/** Wallpaper prefs: one default for all chats plus per-chat overrides. */
@Serializable
data class ThemePrefs(
    val all: ThemePick? = null,
    val chats: Map<String, ThemePick> = emptyMap(),
)
