package com.selvario.reels

import kotlinx.serialization.Serializable

/**
 * Generic JSON envelope: a success flag, an optional payload and an
 * optional error code and message.
 */
@Serializable
internal data class ReelEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
