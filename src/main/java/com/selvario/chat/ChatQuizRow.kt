package com.selvario.chat

import kotlinx.serialization.Serializable

/** One row of a quiz leaderboard. */
@Serializable
data class ChatQuizRow(
    val rank: Int? = null,
    val userId: String = "",
    val name: String = "",
    val avatar: String? = null,
    val right: Int = 0,
    val answered: Int = 0,
    val streak: Int = 0,
    val best: Int = 0,
    val me: Boolean = false,
)
