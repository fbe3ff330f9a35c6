/*
 * Serializable event carrying one chat message tagged with its conversation id.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatUpdateEvent(
    val conversationId: String,
    val message: ChatMessage,
)
