/*
 * Serializable plan record; absent fields decode to defaults: empty text, zero prices or null.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffPlan(
    val id: String = "",
    val name: String = "",
    val listPrice: Double = 0.0,
    val price: Double = 0.0,
    val currency: String = "",
    val type: String? = null,
    val access: String? = null,
    val days: Int? = null,
)
