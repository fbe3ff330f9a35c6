/*
 * Serializable event tying a ChatMessage to its conversation; lastSeq defaults to 0 when absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageEvent(
    val conversationId: String,
    val message: ChatMessage,
    val lastSeq: Long = 0
)
