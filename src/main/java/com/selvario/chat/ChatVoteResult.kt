/*
 * Carries the tally of one vote in a conversation as a kotlinx-serializable value.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload that omits any key still decodes.
 */
@Serializable
data class ChatVoteResult(
    val conversationId: String = "",
    val seq: Long = 0,
    val counts: List<Int> = emptyList(),
    val voters: Int? = null,
    /** The caller's own picks. */
    val mine: List<Int> = emptyList(),
    val quiz: ChatQuizTally? = null,
    /** Caller's streak. */
    val streak: ChatStreak? = null,
)
