package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is absent; state then reads as
 * empty.
 */
@Serializable
data class ChatAlso(
    val state: String = "",
    val at: String? = null,
    val why: String? = null,
)
