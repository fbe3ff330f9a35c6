package com.selvario.chat.ai

/** Wraps an [AiMessage] with its send/stream status. */
data class AiItem(
    val key: String,
    val message: AiMessage,
    val state: AiItemState = AiItemState.DONE,
    val error: String? = null,
)
