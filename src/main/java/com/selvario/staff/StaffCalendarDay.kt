package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One day's worth of classes within [StaffCalendar]. */
@Serializable
data class StaffCalendarDay(
    @SerialName("day") val day: String = "",
    @SerialName("classes") val classes: Int = 0,
    @SerialName("done") val done: Int = 0,
    @SerialName("upcoming") val upcoming: Int = 0,
    @SerialName("cancelled") val cancelled: Int = 0,
    @SerialName("minutes") val minutes: Int = 0,
    @SerialName("items") val items: List<StaffClass> = emptyList(),
)
