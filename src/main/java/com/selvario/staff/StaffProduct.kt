/*
 * Serializable product owning a plan list; absent fields decode to defaults, type to course.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffProduct(
    val id: String = "",
    val type: String = "course",
    val title: String = "",
    val image: String? = null,
    val plans: List<StaffPlan> = emptyList(),
)
