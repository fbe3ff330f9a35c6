/*
 * Serializable record pairing a conversation and user with a Long sequence number.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatDeliveredEvent(
    val conversationId: String,
    val userId: String,
    val seq: Long,
)
