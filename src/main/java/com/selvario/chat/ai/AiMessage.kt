package com.selvario.chat.ai

import com.selvario.chat.ChatCardItem
import kotlinx.serialization.Serializable

/** One conversation turn. */
@Serializable
data class AiMessage(
    val id: String = "",
    val role: String = "user",
    val clientId: String? = null,
    val text: String = "",
    val cards: List<ChatCardItem> = emptyList(),
    val sources: List<AiSource> = emptyList(),
    val replies: List<String> = emptyList(),
    val handover: Boolean = false,
    val failed: String? = null,
    val feedback: String? = null,
    val createdAt: String? = null,
)
