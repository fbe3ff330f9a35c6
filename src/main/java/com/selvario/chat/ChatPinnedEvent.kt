/*
 * Serializable event for one conversation; pinnedMessage becomes null when the field is missing.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPinnedEvent(
    val conversationId: String,
    val pinnedMessage: ChatPinned? = null,
)
