/*
 * Serializable participant record whose missing fields decode as empty strings or false.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatAgent(
    val userId: String = "",
    val name: String = "",
    val ai: Boolean = false,
)
