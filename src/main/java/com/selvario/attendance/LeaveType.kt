/*
 * Serializable value record describing one kind of leave.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Defaults on every property let decoding skip absent fields.
 */
@Serializable
data class LeaveType(
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val paid: Boolean = true,
    val tracked: Boolean = true,
    val halfDay: Boolean = true,
    val maxDays: Double? = null,
    val minNoticeDays: Int = 0,
    val active: Boolean = true
)
