package com.selvario.chat

/** One message as the chat screen shows it: the message, its send state and the send error, if any. */
data class ChatItem(
    val message: ChatMessage,
    val status: SendStatus = SendStatus.SENT,
    val error: String? = null,
) {
    /** Stable across the local copy and the server's: the client id, else the server id. */
    fun key(): String = message.clientId.ifEmpty { message.id }
}
