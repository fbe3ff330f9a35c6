/*
 * Wraps an initiation reply with a success flag and message, each optional.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RazorpayInitiateResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: RazorpayInitiateResponse? = null
)
