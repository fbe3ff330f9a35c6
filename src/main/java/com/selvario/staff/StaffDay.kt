/*
 * One day's staff earnings row; absent serialized fields fall back to defaults.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffDay(
    val day: String = "",
    val earned: Double = 0.0,
    val takenBack: Double = 0.0,
    val net: Double = 0.0,
    val sales: Int = 0,
)
