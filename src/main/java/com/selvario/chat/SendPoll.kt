/*
 * Serializable poll payload with a required options list; multiple and anonymous default false.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendPoll(
    val options: List<String>,
    val multiple: Boolean = false,
    val anonymous: Boolean = false,
)
