/*
 * Serializable page of chat messages plus an optional nextBefore value, null by default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSearchPage(
    val messages: List<ChatMessage> = emptyList(),
    val nextBefore: Long? = null,
)
