package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Delivery/read-receipt detail for a message.
 */
@Serializable
data class ChatMessageInfo(
    val seq: Long = 0,
    /** When the message was sent, or null if unknown. */
    val sentAt: String? = null,
    val direct: Boolean = true,
    val total: Int = 0,
    val readCount: Int = 0,
    val deliveredCount: Int? = null,
    val read: List<ChatInfoPerson> = emptyList(),
    val delivered: List<ChatInfoPerson> = emptyList(),
)
