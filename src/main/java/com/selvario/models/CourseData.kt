/*
 * Models one course record decoded from JSON, with pricing, chip lists for display and a module
 * count; the JSON key "_id" fills id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every constructor parameter has a default, so a JSON object missing any key still decodes, and a
 * missing currency becomes "NPR"; an explicit null overrides that default.
 */
@Serializable
data class CourseData(
    @SerialName("_id")
    val id: String? = null,

    val title: String? = null,
    val shortDescription: String? = null,
    val description: String? = null,
    val image: String? = null,

    val planType: String? = null,
    val listPrice: Double? = null,
    val type: String? = null,
    val discountedPrice: Double? = null,
    val discountPercentage: Double? = null,
    val currency: String? = "NPR",
    val instructor: String? = null,

    val topLeftChips: List<ChipData>? = null,
    val thumbnailBottomChips: List<ChipData>? = null,
    val descriptionBottomChips: List<ChipData>? = null,

    val totalModules: Int? = null,
    val webAvailable: Boolean? = null
) {
    // Resolved once from planType; falls back to FREE for unknown or missing values
    val pricePlanType: PlanType = PlanType.fromValue(planType) ?: PlanType.FREE
}
