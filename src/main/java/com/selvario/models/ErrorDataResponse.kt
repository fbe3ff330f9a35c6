package com.selvario.models

import kotlinx.serialization.Serializable

/** An error as stored or sent as JSON: a short title and the message. */
@Serializable
data class ErrorDataResponse(
    val title: String? = null,
    val message: String = "",
)
