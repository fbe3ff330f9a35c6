/*
 * Carries one serializable page of chat messages, a more-available flag, and peer read and
 * delivery positions.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessagePage(
    val messages: List<ChatMessage> = emptyList(),
    val hasMore: Boolean = false,
    val direction: String = "older",
    val peerReadSeq: Long? = null,
    val peerDeliveredSeq: Long? = null
)
