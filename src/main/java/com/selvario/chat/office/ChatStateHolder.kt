package com.selvario.chat.office

import com.selvario.chat.ChatScreenState
import kotlinx.coroutines.flow.MutableStateFlow

// Shared in-memory holder of the chat screen state.
object ChatStateHolder {
    /**
     * One process-wide instance, so every writer replaces state for all collectors.
     */
    val state = MutableStateFlow(ChatScreenState())
}
