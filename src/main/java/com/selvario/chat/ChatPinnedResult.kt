/*
 * Serializable result with an optional ChatPinned that is null when the field is absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPinnedResult(
    val pinnedMessage: ChatPinned? = null,
)
