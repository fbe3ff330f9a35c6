package com.selvario.chat.ai

import kotlinx.serialization.Serializable

/** One page of messages, plus whether more pages remain. */
@Serializable
data class AiPage(
    val messages: List<AiMessage> = emptyList(),
    val hasMore: Boolean = false,
)
