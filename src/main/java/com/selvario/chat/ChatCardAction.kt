package com.selvario.chat

import kotlinx.serialization.Serializable

/// Interactive card action.
@Serializable
data class ChatCardAction(
    val type: String? = null,
    val value: String? = null,
    val title: String? = null,
)
