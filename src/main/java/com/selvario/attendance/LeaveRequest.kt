/*
 * Serializable record of one leave request: type, date range, duration, reason, and approval steps
 * and status.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing fields still decodes; when unset, a request is
 * pending and covers full days.
 */
@Serializable data class LeaveRequest(
    val id: String = "",
    val employeeId: String = "",
    val name: String = "",
    val typeId: String = "",
    val typeName: String = "",
    val paid: Boolean = true,
    val from: String = "",
    val to: String = "",
    val startPart: String = "full",
    val endPart: String = "full",
    val hours: Double? = null,
    val days: Double = 0.0,
    val reason: String = "",
    val status: String = "pending",
    val steps: List<AttStep> = emptyList(),
    val waitingFor: String? = null,
    val decidedAt: String? = null,
    val createdAt: String? = null
)
