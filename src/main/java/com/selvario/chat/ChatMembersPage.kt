/*
 * Serializable page of chat members, with a nextCursor that defaults to null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMembersPage(
    val members: List<ChatMember> = emptyList(),
    val nextCursor: String? = null
)
