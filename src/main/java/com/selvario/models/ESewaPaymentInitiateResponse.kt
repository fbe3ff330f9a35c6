package com.selvario.models

import kotlinx.serialization.Serializable

/** What the eSewa form needs for one purchase order; every field defaults to null. */
@Serializable
data class ESewaPaymentInitiateResponse(
    val amount: String? = null,
    val productName: String? = null,
    val url: String? = null,
    val productId: String? = null,
    val callbackPath: String? = null,
)
