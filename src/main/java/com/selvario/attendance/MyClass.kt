package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * One of the user's classes, with its attendance status.
 * `kind` defaults to "course" and `status` defaults to "none".
 */
@Serializable
data class MyClass(
    val classId: String = "",
    val kind: String = "course",
    val refId: String = "",
    val title: String = "",
    val topic: String = "",
    val day: String = "",
    val tz: String = "",
    val startsAt: String? = null,
    val endsAt: String? = null,
    val room: String = "",
    val mode: String = "",
    val closed: Boolean = false,
    val status: String = "none",
    val at: String? = null,
    val note: String = ""
)
