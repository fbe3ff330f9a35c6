/*
 * Serializable event naming a conversation; removed defaults to false when not supplied.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatGroupEvent(
    val conversationId: String,
    val removed: Boolean = false,
)
