/*
 * Serializable last-message summary; all fields have defaults, so partial input still decodes.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatLastMessage(
    val seq: Long = 0,
    val senderId: String = "",
    val preview: String = "",
    val at: String? = null,
    val deleted: Boolean = false,
)
