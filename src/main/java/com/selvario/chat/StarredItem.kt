package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * A starred message together with the chat it came from.
 */
@Serializable
data class StarredItem(
    val conversationId: String,
    val chatTitle: String? = null,
    val message: ChatMessage,
)
