package com.selvario.home.navigation

import kotlinx.serialization.Serializable

// Leaderboard Route Object
@Serializable
data class Leaderboard(val testId: String, val title: String = "")
