package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Generic Staff envelope: a success flag, an optional payload and an optional
 * message / code. T is a @Serializable payload type.
 */
@Serializable
data class StaffEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String? = null,
    val code: String? = null,
)
