/*
 * Serializable record of a day's questions and answers, with counters and flags.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object still decodes.
 */
@Serializable
data class LearnDaily(
    val day          : String = "",
    val questions    : List<LearnQuestion> = emptyList(),
    val answers      : List<LearnDailyAnswer> = emptyList(),
    val right        : Int = 0,
    val done         : Boolean = false,
    val streak       : Int = 0,
    val empty        : Boolean = false
) {
    companion object
}
