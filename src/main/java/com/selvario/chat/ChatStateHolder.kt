package com.selvario.chat

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide holder of the chat screen state. */
object ChatStateHolder {
    /**
     * One shared flow for the whole process; it starts from a default ChatScreenState.
     */
    val state: MutableStateFlow<ChatScreenState> = MutableStateFlow(ChatScreenState())
}
