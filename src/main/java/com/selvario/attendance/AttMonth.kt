/*
 * Bundles one employee's month of attendance: period strings, time zone, daily entries and totals.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class AttMonth(
    val employee: AttPerson = AttPerson(),
    val month: String = "",
    val from: String = "",
    val to: String = "",
    val timeZone: String = "",
    val days: List<AttDay> = emptyList(),
    val totals: AttTotals = AttTotals(),
    val lockedThrough: String? = null
)
