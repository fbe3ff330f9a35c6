/*
 * Serializable cleared-conversation event; conversationId is required, while seq and deleted fall
 * back to defaults.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatClearedEvent(
    val conversationId: String,
    val seq: Long = 0L,
    val deleted: Boolean = false,
)
