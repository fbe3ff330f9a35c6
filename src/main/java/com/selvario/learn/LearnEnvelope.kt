/*
 * Generic serializable wrapper holding a success flag, an optional payload, and an optional code
 * and message.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null
)
