/*
 * Serializable answer payload; text and secs default to empty and zero.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable data class LearnAnswerBody(val questionId: String, val selected: List<String>, val text: String = "", val secs: Int = 0)
