package com.selvario.attendance

import kotlinx.serialization.Serializable

/** What this person may do in Attendance. */
@Serializable
data class AttCan(
    val student: Boolean = false,
    val staff: Boolean = false,
    val team: Boolean = false,
    val teacher: Boolean = false,
    val teach: Boolean = false,
    val office: Boolean = false,
    val classes: Boolean = false,
)
