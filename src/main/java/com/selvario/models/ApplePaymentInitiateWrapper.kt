package com.selvario.models

import kotlinx.serialization.Serializable

/** The Apple initiation reply; all fields default to null. */
@Serializable
data class ApplePaymentInitiateWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: ApplePaymentInitiateResponse? = null,
)
