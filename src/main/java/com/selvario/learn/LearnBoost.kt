package com.selvario.learn

import kotlinx.serialization.Serializable

/** "Boost this next" entry for a chapter, with its projected gains. */
@Serializable data class LearnBoost(
    val chapterId: String, val title: String = "", val gain: Double = 0.0, val scoreGain: Double = 0.0,
    val mastery: Double = 0.0,
)
