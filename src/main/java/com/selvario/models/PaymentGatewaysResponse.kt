/*
 * Groups a message, gateway list and price into one serializable response, each of which may be
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGatewaysResponse(
    val message: String? = null,
    val data: List<PaymentGateway>? = null,
    val price: PaymentPrice? = null
)
