package com.selvario.chat

import kotlinx.serialization.Serializable

/** A business contact's profile: what it is and its opening hours. */
@Serializable
data class ChatBusiness(
    val about: String? = null,
    val hours: List<ChatHour> = emptyList(),
)
