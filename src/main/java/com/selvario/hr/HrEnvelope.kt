package com.selvario.hr

import kotlinx.serialization.Serializable

/** Response wrapper of the form `{success, data?, code?, message?}`. */
@Serializable
data class HrEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
