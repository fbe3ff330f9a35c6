package com.selvario.attendance

import kotlinx.serialization.Serializable

/** One leave type's balance. */
@Serializable
data class LeaveBalance(
    val typeId: String = "",
    val name: String = "",
    val code: String = "",
    val paid: Boolean = true,
    val tracked: Boolean = true,
    /** Null when no balance is given. */
    val balance: Double? = null,
    val taken: Double = 0.0,
    val waiting: Double = 0.0,
)
