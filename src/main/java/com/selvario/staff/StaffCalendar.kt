package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One month's class calendar. */
@Serializable
data class StaffCalendar(
    @SerialName("month") val month: String = "",
    @SerialName("days") val days: List<StaffCalendarDay> = emptyList(),
    @SerialName("taught") val taught: Int = 0,
    @SerialName("minutes") val minutes: Int = 0,
    @SerialName("upcoming") val upcoming: Int = 0,
)
