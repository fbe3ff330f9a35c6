/*
 * Serializable record pairing a LearnTest with chapter references and two integer counts.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnMade(
    val test: LearnTest,
    val chapters: List<LearnChapterRef> = emptyList(),
    val asked: Int = 0,
    val got: Int = 0,
)
