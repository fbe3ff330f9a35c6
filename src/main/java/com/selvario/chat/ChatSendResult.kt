/*
 * Serializable result pairing a ChatMessage with a duplicate flag that defaults to false.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResult(
    val message: ChatMessage,
    val duplicate: Boolean = false,
)
