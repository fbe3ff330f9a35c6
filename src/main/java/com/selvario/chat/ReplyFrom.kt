package com.selvario.chat

import kotlinx.serialization.Serializable

/** Reply target: a message identified by its conversation and sequence number. */
@Serializable
data class ReplyFrom(val conversationId: String, val seq: Long)
