/*
 * Serializable wrapper for one optional ChatMessage, which is null when the field is missing.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatMessage
import kotlinx.serialization.Serializable

@Serializable data class WaSent(
    val message: ChatMessage? = null
)
