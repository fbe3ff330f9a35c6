/*
 * Serializable per-product earnings record; missing keys decode as zero, empty, or "course".
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffProductEarning(
    val type: String = "course",
    val id: String = "",
    val title: String = "",
    val earned: Double = 0.0,
    val takenBack: Double = 0.0,
    val net: Double = 0.0,
    val sales: Int = 0
)
