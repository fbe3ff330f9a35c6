/*
 * Holds one pricing plan decoded with kotlinx.serialization: prices, discount, access duration,
 * display flags, light and dark color strings and an optional offer, plus a plan type resolved
 * from the raw planType string, falling back to FREE.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key may be missing from the input and then takes its default, so currency is NPR only when
 * absent; an explicit null stays null. The JSON key _id fills id.
 */
@Serializable
data class PricingWrapper(
    @SerialName("_id")
    val id: String? = null,
    val planName: String? = null,
    val planType: String? = null,
    val description: String? = null,
    val listPrice: Double? = null,
    val discountedPrice: Double? = null,
    val discountPercentage: Double? = null,
    val currency: String? = "NPR",
    val accessDuration: AccessDuration? = null,
    val showRegularPrice: Boolean? = null,
    val showPlusOffer: Boolean? = null,
    val selected: Boolean? = null,
    val accentColorLight: String? = null,
    val accentColorDark: String? = null,
    val surfaceColorLight: String? = null,
    val surfaceColorDark: String? = null,
    val onAccentColorLight: String? = null,
    val onAccentColorDark: String? = null,
    val onSurfaceColorLight: String? = null,
    val premiumColorBatch: String? = null,
    val onPremiumColorBatch: String? = null,
    val onSurfaceColorDark: String? = null,
    val offer: PlanOffer? = null,
) {
    // Derived from planType unless present in the serialized data; not part of equals/hashCode/toString.
    val pricePlanType: PlanType = PlanType.fromValue(planType) ?: PlanType.FREE
}
