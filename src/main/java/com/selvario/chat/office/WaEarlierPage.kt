/*
 * Serializable batch of chat messages for one conversation id, with a hasMore flag; every field
 * has a default.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatMessage
import kotlinx.serialization.Serializable

@Serializable
data class WaEarlierPage(
    val conversationId: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val hasMore: Boolean = false,
)
