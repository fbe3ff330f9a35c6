package com.selvario.attendance

import kotlinx.serialization.Serializable

/** One row of the roll. */
@Serializable
data class RollRow(
    val studentId: String = "",
    val name: String = "",
    val status: String = "none",
    val at: String? = null,
    val src: String? = null,
    val by: String = "",
    val note: String = ""
)
