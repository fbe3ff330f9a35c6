/*
 * Models a payment record for kotlinx.serialization, reading the JSON key _id into id; every field
 * has a default, so keys missing from the JSON take null, an empty id or pending_review.
 */
package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffPayment(
    @SerialName("_id") val id: String = "",
    val studentName: String? = null,
    val productTitle: String? = null,
    val productType: String? = null,
    val pricingPlanId: String? = null,
    val planName: String? = null,
    val planListPrice: Double? = null,
    val planDiscountedPrice: Double? = null,
    val currency: String? = null,
    val channelType: String? = null,
    val channelLabel: String? = null,
    val transactionIdText: String? = null,
    val signedProofUrl: String? = null,
    val status: String = "pending_review",
    val createdAt: String? = null,
    val rejectionReason: String? = null
) {
    /**
     * Uses the discounted price only when it is above zero; a null, zero or negative discount
     * falls back to the list price, so discounted 0.0 with list 49.0 gives 49.0.
     */
    val effectivePrice: Double?
        get() = if ((planDiscountedPrice ?: 0.0) > 0.0) planDiscountedPrice else planListPrice
}
