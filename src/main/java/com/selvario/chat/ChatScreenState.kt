package com.selvario.chat

/** What the chat screen has open. */
data class ChatScreenState(val openChatId: String? = null)
