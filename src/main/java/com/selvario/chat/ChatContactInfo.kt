package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * 🔹 Represents contact info of a chat user.
 */
@Serializable
data class ChatContactInfo(
    val userId: String,
    val name: String,
    val avatar: String? = null,
    val role: String = "student",
    val guest: ChatGuestBadge? = null,
    val blocked: String? = null,
    val business: ChatBusiness? = null,
    // Optional contact fields
    val email: String? = null,
    val mobile: String? = null,
    val joinedAt: String? = null,
    val lastLoginAt: String? = null,
    val tags: List<String> = emptyList()
)
