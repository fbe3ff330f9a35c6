/*
 * Carries checkout details from a serialized Razorpay initiation reply; each field is null when
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class RazorpayInitiateResponse(
    val purchaseOrderId: String? = null,
    val checkoutUrl: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val priceNpr: Double? = null
)
