/*
 * Serializable record of a class entry; every field has a default, so missing keys decode without
 * error.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

@Serializable
data class NewClass(val kind: String = "course", val refId: String = "", val day: String = "",
    val start: String = "", val end: String = "", val topic: String = "",
    val room: String = "", val mode: String = "roll")
