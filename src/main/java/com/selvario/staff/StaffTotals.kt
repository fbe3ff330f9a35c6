/*
 * Holds serializable money totals and sale and refund counts, each defaulting to zero.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Any field missing from the input decodes as zero.
 */
@Serializable
data class StaffTotals(
    val earned: Double = 0.0,
    val takenBack: Double = 0.0,
    val net: Double = 0.0,
    val sales: Int = 0,
    val refunds: Int = 0,
)
