/*
 * Serializable record whose conversationId is required, while id and status default to empty
 * strings.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatScheduledEvent(
    val conversationId: String,
    val id: String = "",
    val status: String = "",
)
