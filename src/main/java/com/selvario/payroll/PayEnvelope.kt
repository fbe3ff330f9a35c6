package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Response envelope carrying a success flag, an optional payload, and an optional code and message.
 */
@Serializable
data class PayEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
