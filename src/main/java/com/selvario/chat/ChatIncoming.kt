/*
 * Event carrying one incoming chat message with its conversation details.
 */
package com.selvario.chat

data class ChatIncoming(
    val conversationId: String,
    val title: String,
    val avatar: String?,
    val sender: String?,
    val text: String,
    val seq: Long,
) : ChatStoreEvent
