/*
 * Serializable payload for sending one chat message: client id and text plus optional extras.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * All fields but clientId and text have defaults; a missing type decodes as "text".
 */
@Serializable data class SendBody(
    val clientId: String,
    val text: String,
    val replyToSeq: Long? = null,
    val type: String = "text",
    val media: SendMedia? = null,
    val viewOnce: Boolean? = null,
    val poll: SendPoll? = null,
    val event: SendEvent? = null,
    val mentions: List<ChatMention>? = null,
    val replyFrom: ReplyFrom? = null,
    val route: String? = null,
    val card: SendCard? = null,
)
