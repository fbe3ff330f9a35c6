package com.selvario.calls

import kotlinx.serialization.Serializable

/** The calls API's reply envelope: `{success, data, code, message}`. */
@Serializable
data class CallEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
