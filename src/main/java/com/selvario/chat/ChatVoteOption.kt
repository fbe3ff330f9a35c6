/*
 * Serializable result for one option index; when omitted from input, count defaults to zero and
 * voters to empty.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatVoteOption(
    val index: Int,
    val count: Int = 0,
    val voters: List<ChatVoter> = emptyList(),
)
