package com.selvario.chat

import kotlinx.serialization.Serializable

/** Quiz leaderboard: the leading rows, the caller's own row and the player count. */
@Serializable
data class ChatQuizBoard(
    val period: String = "week",
    val today: String = "",
    val leaders: List<ChatQuizRow> = emptyList(),
    val me: ChatQuizRow? = null,
    val players: Int = 0,
)
