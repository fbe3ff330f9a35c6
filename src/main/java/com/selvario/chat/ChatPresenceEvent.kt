/*
 * Serializable record of a user's online flag and last-seen time.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Omitted online or lastSeenAt fields decode to false and null.
 */
@Serializable
data class ChatPresenceEvent(
    val userId: String,
    val online: Boolean = false,
    val lastSeenAt: String? = null,
)
