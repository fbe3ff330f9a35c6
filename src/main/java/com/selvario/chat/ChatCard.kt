package com.selvario.chat

import com.selvario.calls.ChatCallInfo
import kotlinx.serialization.Serializable

/// A structured card.
@Serializable
data class ChatCard(
    val title: String? = null,
    val items: List<ChatCardItem> = emptyList(),
    val kind: String? = null,
    val call: ChatCallInfo? = null,
)
