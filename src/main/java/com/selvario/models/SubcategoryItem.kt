package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A subcategory of a course category. */
@Serializable
data class SubcategoryItem(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
)
