/*
 * Serializable option list with a "Choose" title and no items by default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatOptions(
    val title: String = "Choose",
    val items: List<ChatOption> = emptyList(),
)
