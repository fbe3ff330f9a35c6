package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Per-test backlog.
 */
@Serializable
data class StaffTestWaiting(
    val id: String = "",
    val title: String = "",
    val subject: String? = null,
    val totalMarks: Double? = null,
    val waiting: Int = 0,
    val late: Int = 0,
    val oldest: String? = null,
)
