/*
 * Serializable presence state; defaults let decoding fill in any missing field.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPresence(
    val online: Boolean = false,
    val lastSeenAt: String? = null,
    val hidden: Boolean = false,
) {
    companion object
}
