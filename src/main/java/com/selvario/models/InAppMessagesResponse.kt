/*
 * Serializable response with an optional success flag and a message list that decodes as empty
 * when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InAppMessagesResponse(
    val success: Boolean? = null,
    val data: List<InAppMessage> = emptyList()
)
