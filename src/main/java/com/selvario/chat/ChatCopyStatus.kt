package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * State of the message's copy on the other channel the chat also spans (see [ChatSummary.also]):
 * its [state] ("sent" once it went out), when ([at]) and why ([why]).
 *
 * Every field has a default, so decoding succeeds when any key is absent; state then reads as
 * empty.
 */
@Serializable
data class ChatCopyStatus(
    val state: String = "",
    val at: String? = null,
    val why: String? = null,
)
