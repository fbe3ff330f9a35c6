/*
 * Serializable menu entry of three strings; defaults let absent fields decode.
 */
package com.selvario.chat.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiMenuItem(
    val icon: String = "",
    val label: String = "",
    val ask: String = ""
)
