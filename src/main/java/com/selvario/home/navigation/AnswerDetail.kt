/*
 * Serializable route data naming an attempt by its id plus an order number.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AnswerDetail(
    val attemptId: String,
    val order: Int,
)
