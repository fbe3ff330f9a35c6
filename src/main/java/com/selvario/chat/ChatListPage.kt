package com.selvario.chat

import kotlinx.serialization.Serializable

/** One page of chat conversations; [nextCursor] points to the following page. */
@Serializable
data class ChatListPage(
    val conversations: List<ChatSummary> = emptyList(),
    val nextCursor: String? = null,
    val archived: ChatArchivedInfo? = null
)
