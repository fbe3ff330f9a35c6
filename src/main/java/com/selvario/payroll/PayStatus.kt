package com.selvario.payroll

import kotlinx.serialization.Serializable

/**
 * Payroll status: `calendar`/`currency` are the settings, the rest are flags
 * and counts describing the current payroll state.
 */
@Serializable
data class PayStatus(
    val on: Boolean = false,
    val employee: Boolean = false,
    val calendar: String = "",
    val currency: String = "",
    val payslips: Boolean = false,
    val incentive: Boolean = false,
    val teaching: Boolean = false,
    val advances: Int = 0,
    val askAdvance: Boolean = false,
) {
    /** True only when payroll is ON *and* there is an employee. */
    val isEmployeeActive: Boolean get() = on && employee
}
