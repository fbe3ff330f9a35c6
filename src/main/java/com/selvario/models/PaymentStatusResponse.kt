package com.selvario.models

import kotlinx.serialization.Serializable

/** The reply of the manual payment and purchase order status calls; data is null when there is none. */
@Serializable
data class PaymentStatusResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val data: PaymentStatus? = null,
)
