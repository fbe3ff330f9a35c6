/*
 * Immutable settings record that kotlinx.serialization can encode and decode.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to these values.
 */
@Serializable
data class CalConfig(
    val on: Boolean = false,
    val showBs: Boolean = false,
    val bsMonths: List<String> = emptyList(),
    val bsMonthsNe: List<String> = emptyList(),
    val workDays: List<Int> = emptyList(),
    val calendar: String = "",
    val homeCard: Boolean = true
)
