/*
 * Vote tally for one conversation at sequence seq; missing counts decode as empty, other missing
 * extras as null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatVotesEvent(
    val conversationId: String,
    val seq: Long,
    val counts: List<Int> = emptyList(),
    val voters: Int? = null,
    val mine: List<Int>? = null,
    val quiz: ChatQuizTally? = null,
    val streak: ChatStreak? = null,
)
