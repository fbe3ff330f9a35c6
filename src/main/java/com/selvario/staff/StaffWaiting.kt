/*
 * Serializable totals where every field has a default for missing keys.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffWaiting(
    val amount: Double = 0.0,
    val sales: Int = 0,
    val since: String? = null,
)
