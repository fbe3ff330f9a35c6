/*
 * Serializable wrapper for a list of ChatScheduled entries, which defaults to an empty list.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatScheduledList(
    val scheduled: List<ChatScheduled> = emptyList(),
)
