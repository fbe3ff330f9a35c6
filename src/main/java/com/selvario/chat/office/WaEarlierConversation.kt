package com.selvario.chat.office

import kotlinx.serialization.Serializable

/** An earlier conversation: its id, phone, message count and last activity time. */
@Serializable
data class WaEarlierConversation(
    val conversationId: String = "",
    val phone: String? = null,
    val messages: Int = 0,
    val lastAt: String? = null,
)
