package com.selvario.chat

import kotlinx.serialization.Serializable

/** A reply button under a message. */
@Serializable
data class ChatButton(
    val type: String? = null,
    val value: String? = null,
    val title: String? = null,
)
