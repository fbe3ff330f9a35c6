/*
 * Serializable conversationId and Long seq pair; neither has a default, so both are required.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatHiddenEvent(
    val conversationId: String,
    val seq: Long
)
