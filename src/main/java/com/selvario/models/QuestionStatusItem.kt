/*
 * Pairs an order number with a status string, each null if absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestionStatusItem(
    @SerialName("order")  val order: Int? = null,
    @SerialName("status") val status: String? = null
)
