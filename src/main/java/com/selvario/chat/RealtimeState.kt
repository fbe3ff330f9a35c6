package com.selvario.chat

/** The realtime channel's state. */
data class RealtimeState(val isConnected: Boolean = false, val attempts: Int = 0)
