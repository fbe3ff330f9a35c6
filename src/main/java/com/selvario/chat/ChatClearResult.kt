/*
 * Serializable chat-clear result with a sequence number and deleted flag, defaulting to zero and
 * false.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatClearResult(
    val clearedSeq: Long = 0L,
    val deleted: Boolean = false,
)
