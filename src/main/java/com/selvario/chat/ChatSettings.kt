/*
 * Serializable chat settings; fields absent from input decode to defaults: disabled, 15 edit
 * minutes, 60 delete-for-everyone minutes, retentionDays 0.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSettings(
    val enabled: Boolean = false,
    val me: String? = null,
    val studentToStudent: Boolean = false,
    val editMinutes: Int = 15,
    val deleteForEveryoneMinutes: Int = 60,
    val retentionDays: Int = 0,
    val themes: ChatThemeSettings = ChatThemeSettings(),
)
