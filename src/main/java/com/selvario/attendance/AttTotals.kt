package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Rolled-up attendance totals: day counts by status, day-based work/leave/absence
 * figures, and minute-based work, overtime and tardiness figures.
 * Every field defaults to 0, so fields missing from serialized input read as 0.
 */
@Serializable
data class AttTotals(
    val days: Int = 0,
    val present: Int = 0,
    val late: Int = 0,
    val half: Int = 0,
    val absent: Int = 0,
    val leave: Int = 0,
    val holiday: Int = 0,
    val weeklyOff: Int = 0,
    val onDuty: Int = 0,
    val pending: Int = 0,
    val workDays: Double = 0.0,
    val paidLeaveDays: Double = 0.0,
    val unpaidLeaveDays: Double = 0.0,
    val absentDays: Double = 0.0,
    val workMin: Int = 0,
    val otMin: Int = 0,
    val lateMin: Int = 0,
    val earlyMin: Int = 0,
    val lateCount: Int = 0,
    val earlyCount: Int = 0,
    val missing: Int = 0,
) {
    /**
     * Recomputed on each read and, with no backing field, left out of serialization, so it always
     * matches the two leave fields; e.g. 1.5 paid plus 0.5 unpaid gives 2.0.
     */
    val totalLeaveDays get() = paidLeaveDays + unpaidLeaveDays
}
