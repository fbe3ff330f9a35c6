/*
 * Holds per-status attendance counts, totals and an optional percentage for one referenced item.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so fields missing from the input decode as zero, empty or null.
 */
@Serializable
data class BatchTally(
    val kind: String = "course",
    val refId: String = "",
    val title: String = "",
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val excused: Int = 0,
    val none: Int = 0,
    val total: Int = 0,
    val held: Int = 0,
    val percent: Double? = null,
)
