/*
 * Holds one serializable record whose times and dates are kept as unparsed strings, alongside two
 * boolean flags.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key; only courseId can be
 * null.
 */
@Serializable
data class CalEntry(
    val id: String = "",
    val kind: String = "",
    val title: String = "",
    val note: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val optional: Boolean = false,
    val halfDay: Boolean = false,
    val forGender: String = "",
    val color: String = "",
    val from: String = "",
    val to: String = "",
    val repeats: String = "",
    val courseId: String? = null
)
