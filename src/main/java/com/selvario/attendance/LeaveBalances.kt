package com.selvario.attendance

import kotlinx.serialization.Serializable

/** The leave balances for one leave year. */
@Serializable
data class LeaveBalances(
    val year: Int = 0,
    val from: String = "",
    val to: String = "",
    val types: List<LeaveBalance> = emptyList(),
)
