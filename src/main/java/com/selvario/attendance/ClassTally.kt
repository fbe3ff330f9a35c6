package com.selvario.attendance

import kotlinx.serialization.Serializable

/** Whole-class attendance tally. */
@Serializable
data class ClassTally(
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val excused: Int = 0,
    val none: Int = 0,
    val total: Int = 0,
    val held: Int = 0,
    val percent: Double? = null,
)
