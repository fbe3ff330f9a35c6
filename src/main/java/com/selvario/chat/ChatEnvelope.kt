/*
 * Generic serializable wrapper; with every field defaulted, absent keys decode as success false
 * and null payload.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
