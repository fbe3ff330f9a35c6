package com.selvario.hr

import kotlinx.serialization.Serializable

/** A published plan: its range, version and day grid. */
@Serializable
data class PlanView(
    val id: String = "",
    val title: String = "",
    val note: String = "",
    val from: String = "",
    val to: String = "",
    val fromBs: String = "",
    val toBs: String = "",
    val version: Int = 0,
    val publishedAt: String? = null,
    val days: List<CalDay> = emptyList(),
)
