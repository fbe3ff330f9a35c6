/*
 * Holds a serializable price; every field defaults to null, so omitted keys decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentPrice(
    val currency: String? = null,
    val amount: Double? = null,
    val was: Double? = null,
    val list: Double? = null,
    val offer: PaymentPriceOffer? = null,
)
