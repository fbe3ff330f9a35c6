/*
 * Serializable title and bio pair; each defaults to an empty string.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatGuestBadge(
    val title: String = "",
    val bio: String = ""
)
