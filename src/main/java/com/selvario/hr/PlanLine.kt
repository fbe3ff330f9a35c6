package com.selvario.hr

import kotlinx.serialization.Serializable

/** Einträge eines Tages. */
@Serializable data class PlanLine(
    val id: String = "", val planId: String = "", val plan: String = "",
    val date: String = "", val start: String = "", val end: String = "",
    val kind: String = "", val title: String = "", val note: String = "",
    val place: String = "",
    val courseId: String? = null, val employeeId: String? = null,
    val who: String = "", val mine: Boolean = false,
)
