package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * 🔜 A list of contacts.
 */
@Serializable
data class ChatContacts(
    val contacts: List<ChatContact> = emptyList()
)
