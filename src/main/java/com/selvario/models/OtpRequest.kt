package com.selvario.models

import kotlinx.serialization.Serializable

/** Asks for a one-time code to a phone or email; errorMessage is kept for the event log. */
@Serializable
data class OtpRequest(
    val type: String,
    val target: String? = null,
    val countryCode: String? = null,
    val email: String? = null,
    val purpose: String,
    var errorMessage: String? = null,
)
