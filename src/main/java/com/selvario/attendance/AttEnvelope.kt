package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * The `{ success, data, code, message }` response envelope. Every field is
 * optional: [success] defaults to `false`, and [data], [code] and [message]
 * default to `null`. [code] is an error code; [message] is text meant for the
 * user.
 */
@Serializable
data class AttEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
