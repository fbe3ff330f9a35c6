/*
 * Serializable agenda payload of string fields and CalDay and PlanInfo lists.
 */
package com.selvario.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys; reader is read from key "as".
 */
@Serializable
data class Agenda(
    val today: String = "",
    val timeZone: String = "",
    val from: String = "",
    val to: String = "",
    @SerialName("as") val reader: String = "",
    val days: List<CalDay> = emptyList(),
    val plans: List<PlanInfo> = emptyList(),
)
