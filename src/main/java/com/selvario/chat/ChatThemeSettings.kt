/*
 * Serializable theme settings; when decoded input omits fields, the id falls back to "default" and
 * custom themes to empty.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatThemeSettings(
    val defaultId: String = "default",
    val custom: List<ChatThemeDef> = emptyList(),
)
