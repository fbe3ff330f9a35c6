/*
 * Generic serializable wrapper with a success flag and optional payload, message and code, which
 * default to false or null.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String? = null,
    val code: String? = null,
) {
    companion object
}
