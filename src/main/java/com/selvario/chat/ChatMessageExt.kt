package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Optional structured extra data attached to a chat message: routing hints,
 * the message template name and the delivery outcome (status, failure code
 * and human-readable reason). All fields default to null.
 */
@Serializable
data class ChatMessageExt(
    val route: String? = null,
    val also: ChatCopyStatus? = null,
    val template: String? = null,
    /** Delivery outcome of the message. */
    val status: String? = null,
    /** Failure code for a failed send. */
    val code: String? = null,
    /** Human-readable failure detail. */
    val reason: String? = null,
)
