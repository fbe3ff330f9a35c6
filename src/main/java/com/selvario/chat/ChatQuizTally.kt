/*
 * Serializable holder of an answered count, which defaults to zero when the field is missing from
 * decoded input.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatQuizTally(val answered: Int = 0)
