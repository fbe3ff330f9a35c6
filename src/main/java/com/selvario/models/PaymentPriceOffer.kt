/*
 * Serializable discount offer nested in PaymentPrice; omitted fields decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PaymentPriceOffer(
    val percent: Double? = null,
    val endsAt: String? = null,
    val notFor: List<String>? = null,
)
