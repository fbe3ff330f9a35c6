package com.selvario.accounts

import kotlinx.serialization.Serializable

// The server's response envelope.
@Serializable
internal data class AccEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
