/*
 * Serializable reply reference in which only seq and senderId are required and the other fields
 * take defaults.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReplyTo(
    val seq: Long,
    val senderId: String,
    val preview: String = "",
    val chatTitle: String? = null,
    val fromChat: String? = null,
)
