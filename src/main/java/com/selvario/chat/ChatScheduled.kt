package com.selvario.chat

import kotlinx.serialization.Serializable

/** A scheduled (future-send) chat message. */
@Serializable
data class ChatScheduled(
    val id: String,
    val conversationId: String,
    val clientId: String = "",
    val type: String = "text",
    val text: String = "",
    val sendAt: String,
    val status: String = "pending",
    val error: String? = null,
)
