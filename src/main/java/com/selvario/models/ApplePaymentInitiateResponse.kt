package com.selvario.models

import kotlinx.serialization.Serializable

/** The store product to buy and the purchase order it settles; both default to null. */
@Serializable
data class ApplePaymentInitiateResponse(
    val appleProductId: String? = null,
    val purchaseOrderId: String? = null,
)
