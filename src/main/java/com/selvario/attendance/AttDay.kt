package com.selvario.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Attendance data for a single day. */
@Serializable
data class AttDay(
    val day: String = "",
    val status: String? = null,
    @SerialName("in") val cameAt: String? = null,
    @SerialName("out") val leftAt: String? = null,
    val start: String? = null,
    val end: String? = null,
    val workMin: Int = 0,
    val reqMin: Int = 0,
    val breakMin: Int = 0,
    val lateMin: Int = 0,
    val earlyMin: Int = 0,
    val otMin: Int = 0,
    val inNow: Boolean = false,
    val flags: List<String> = emptyList(),
    val marks: List<String> = emptyList(),
    val holiday: String? = null,
    val leave: List<DayLeave> = emptyList(),
    val shift: String = "",
    val tz: String = "",
)
