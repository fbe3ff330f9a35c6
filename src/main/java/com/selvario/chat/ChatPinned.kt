/*
 * Serializable pinned-message record: seq is required, sender and preview are optional.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPinned(
    val seq: Long,
    val senderId: String = "",
    val preview: String = "",
)
