/*
 * Serializable data holding a conversation id; the title has a default, so only the id is
 * required.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ChatThread(
    val conversationId: String,
    val title: String = ""
)
