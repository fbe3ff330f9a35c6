/*
 * Serializable open flag plus from/to strings; defaults let absent fields decode.
 */
package com.selvario.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatHour(
    val open: Boolean = false,
    val from: String = "",
    val to: String = "",
)
