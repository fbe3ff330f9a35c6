package com.selvario.models

import kotlinx.serialization.Serializable

/** The product a payment call is about: sent to enrol and to start a gateway purchase. */
@Serializable
data class PaymentProductBody(
    val productId: String,
    val slug: String,
    val productType: String,
)
