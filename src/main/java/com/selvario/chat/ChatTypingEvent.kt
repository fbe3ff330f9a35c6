/*
 * Serializable event that pairs a user id with the conversation id it concerns.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatTypingEvent(
    val conversationId: String,
    val userId: String,
)
