/*
 * Generic serializable wrapper that carries an optional payload with a success flag and a message.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SearchEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String? = null
)
