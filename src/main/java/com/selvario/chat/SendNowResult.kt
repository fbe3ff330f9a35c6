/*
 * Serializable send-now outcome whose status defaults to empty and error to null.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class SendNowResult(
    val status: String = "",
    val error: String? = null,
)
