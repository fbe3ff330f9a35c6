/*
 * Serializable pairing of a mentioned user's id and name.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMention(
    val userId: String,
    val name: String
)
