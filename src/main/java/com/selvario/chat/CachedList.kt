/*
 * Serializable snapshot of an owner's chat settings, chat summaries and thread strings, plus a
 * save time.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Input without threads or savedAt decodes to an empty list and 0.
 */
@Serializable
data class CachedList(
    val owner: String,
    val settings: ChatSettings,
    val chats: List<ChatSummary>,
    val threads: List<String> = emptyList(),
    val savedAt: Long = 0L,
)
