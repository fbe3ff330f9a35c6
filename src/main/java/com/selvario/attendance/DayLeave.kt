package com.selvario.attendance

import kotlinx.serialization.Serializable

// ── Leaves ──

@Serializable
data class DayLeave(
    val typeId: String? = null,
    val part: String = "full",
    val paid: Boolean = true
)
