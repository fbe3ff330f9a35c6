/*
 * Serializable wrapper around a guest list, which defaults to empty when absent.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatGuests(
    val guests: List<ChatGuest> = emptyList()
)
