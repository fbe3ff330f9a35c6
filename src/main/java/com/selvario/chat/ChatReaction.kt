/*
 * Serializable pair of a user ID and an emoji; neither has a default, so decoding requires both.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReaction(val userId: String, val emoji: String)
