/*
 * Serializable list of vote options; a missing options field decodes as an empty list.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatVotesPage(val options: List<ChatVoteOption> = emptyList())
