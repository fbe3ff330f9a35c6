package com.selvario.attendance

import kotlinx.serialization.Serializable

/** Class sessions in the range from `from` to `to`. */
@Serializable
data class ClassList(
    val from: String = "",
    val to: String = "",
    val rows: List<ClassSession> = emptyList(),
    val total: Int = 0,
)
