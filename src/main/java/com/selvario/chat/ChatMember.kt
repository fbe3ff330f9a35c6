/*
 * Serializable chat member record; a missing avatar, role or groupRole falls back to its default.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMember(
    val userId: String,
    val name: String,
    val avatar: String? = null,
    val role: String = "student",
    val groupRole: String = "member"
)
