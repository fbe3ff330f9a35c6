package com.selvario.chat.ai

import kotlinx.serialization.Serializable

/** A source attached to an answer. */
@Serializable
data class AiSource(
    val title: String? = null,
    val page: Int? = null,
    val kind: String? = null,
    val url: String? = null,
)
