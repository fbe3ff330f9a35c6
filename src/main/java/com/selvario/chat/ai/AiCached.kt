/*
 * Serializable snapshot per owner; every field except owner takes its default when absent from
 * input.
 */
package com.selvario.chat.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiCached(
    val owner: String,
    val info: AiInfo? = null,
    val messages: List<AiMessage> = emptyList(),
    val hasMore: Boolean = false
)
