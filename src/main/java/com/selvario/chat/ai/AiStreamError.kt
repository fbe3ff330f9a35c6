package com.selvario.chat.ai

import kotlinx.serialization.Serializable

/** Body of an `error` frame in the answer stream. */
@Serializable
data class AiStreamError(
    val code: String = "error",
    val message: String = "Something went wrong",
)
