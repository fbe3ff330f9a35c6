package com.selvario.chat

import kotlinx.serialization.Serializable

/** A named vote entry. */
@Serializable
data class ChatVoter(
    val userId: String,
    val name: String,
    val avatar: String? = null,
)
