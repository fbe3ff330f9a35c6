/*
 * Serializable event tying a conversation, a user and a sequence number, all required.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatOpenedEvent(
    val conversationId: String,
    val seq: Long,
    val userId: String
)
