/*
 * Serializable scheduling payload, where clientId, text and sendAt are required and type defaults
 * to "text".
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleBody(
    val clientId: String,
    val text: String,
    val sendAt: String,
    val type: String = "text",
    val replyToSeq: Long? = null,
)
