package com.selvario.chat

import kotlinx.serialization.Serializable

/** One answer option of a quiz question (text and/or image). */
@Serializable
data class ChatQuizOption(
    val text: String = "",
    val image: String? = null,
)
