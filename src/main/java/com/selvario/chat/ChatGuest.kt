/*
 * Serializable guest profile; only userId and name lack defaults, so decoding requires them.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatGuest(
    val userId: String,
    val name: String,
    val avatar: String? = null,
    val title: String = "",
    val bio: String = ""
)
