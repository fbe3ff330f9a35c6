package com.selvario.chat

/** What the chat store raises on [ChatStore.events]. */
sealed interface ChatStoreEvent

/** A call of the store failed; [message] is for the user. */
data class ChatError(val message: String) : ChatStoreEvent
