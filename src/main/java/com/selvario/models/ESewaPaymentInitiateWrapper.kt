package com.selvario.models

import kotlinx.serialization.Serializable

/** The eSewa initiation reply: the form values and whether the web flow is used. */
@Serializable
data class ESewaPaymentInitiateWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val useWebFlow: Boolean? = null,
    val response: ESewaPaymentInitiateResponse? = null,
)
