package com.selvario.chat

import kotlinx.serialization.Serializable

// ── ListedEvent — Chat list (pinned/unread) ─────────────────────────────────

@Serializable
data class ChatListedEvent(
    val conversationId: String,
    val pinned: Boolean? = null,
    val markedUnread: Boolean? = null
)
