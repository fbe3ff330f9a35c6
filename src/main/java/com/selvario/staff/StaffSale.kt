package com.selvario.staff

import kotlinx.serialization.Serializable

// A single sale credited to the staff member.
@Serializable
data class StaffSale(
    val id: String = "",
    val at: String? = null,
    val type: String = "course",
    val productId: String? = null,
    val title: String = "",
    val student: String = "",
    val amount: Double? = null,
    val currency: String = "",
    val percent: Double? = null,
    val earned: Double = 0.0,
    val kept: Double = 0.0,
    val takenBack: Double = 0.0,
    val state: String = "waiting",
    val paidAt: String? = null,
    val refundedAt: String? = null,
    val gateway: String? = null,
    val refundReason: String? = null,
)
