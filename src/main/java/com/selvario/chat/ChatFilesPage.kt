package com.selvario.chat

import kotlinx.serialization.Serializable

/** One page of chat messages from the files listing. */
@Serializable
data class ChatFilesPage(
    val items: List<ChatMessage> = emptyList(),
    val nextBefore: Long? = null,
) {
    /**
     * Allows extensions on ChatFilesPage.Companion, called through the class name itself.
     */
    companion object
}
