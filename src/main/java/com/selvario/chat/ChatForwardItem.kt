/*
 * Serializable outcome for one conversation; ok defaults to false, and message, code and error
 * default to null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatForwardItem(
    val conversationId: String,
    val ok: Boolean = false,
    val message: ChatMessage? = null,
    val code: String? = null,
    val error: String? = null,
)
