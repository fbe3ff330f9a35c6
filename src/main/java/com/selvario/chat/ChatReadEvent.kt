/*
 * Serializable data class holding a conversation id, user id and sequence number.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReadEvent(
    val conversationId: String,
    val userId: String,
    val seq: Long,
)
