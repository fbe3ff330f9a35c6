/*
 * Serializable wrapper for ChatForwardItem entries; results defaults to an empty list.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatForwardResult(
    val results: List<ChatForwardItem> = emptyList(),
)
