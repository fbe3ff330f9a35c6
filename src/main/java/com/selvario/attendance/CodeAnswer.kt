package com.selvario.attendance

import kotlinx.serialization.Serializable

// Result of an attendance-by-code lookup.
@Serializable
data class CodeAnswer(
    val classId: String = "",
    val title: String = "",
    val topic: String = "",
    val status: String = "present",
    val already: Boolean = false
)
