/*
 * Models one calendar day for serialization, with defaults for every field, and derives emptiness
 * and a non-optional holiday from its entries.
 */
package com.selvario.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalDay(
    @SerialName("day") val day: String = "",
    @SerialName("bs") val bsDate: BsDate? = null,
    val bsText: String = "",
    private val weekday: Int = 0,
    private val working: Boolean = true,
    val half: Boolean = false,
    @SerialName("off") val offReason: String? = null,
    val entries: List<CalEntry> = emptyList(),
    val plan: List<PlanLine> = emptyList(),
) {
    val hasNoEntries: Boolean get() = entries.isEmpty() && plan.isEmpty()
    /**
     * Null when no non-optional holiday entry exists; the first match in list order wins.
     */
    val holiday: CalEntry? get() = entries.firstOrNull { it.kind == "holiday" && !it.optional }
}
