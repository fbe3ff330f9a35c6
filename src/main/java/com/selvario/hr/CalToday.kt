package com.selvario.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes.
 */
@Serializable
data class CalToday(
    val today: String = "",
    val timeZone: String = "",
    // "as" is a Kotlin keyword, so the field is exposed under another name.
    @SerialName("as") val reader: String = "",
    val day: CalDay? = null,
    val next: CalDay? = null,
    val bs: BsDate? = null,
    val bsText: String = "",
)
