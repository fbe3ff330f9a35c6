/*
 * Serializable record of one class entry; every field has a default, so decoding accepts input
 * missing any key.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffClass(
    val id: String = "",
    val title: String = "",
    val image: String? = null,
    val startsAt: String? = null,
    val minutes: Int = 60,
    val state: String = "upcoming",
    val canStart: Boolean = false,
    val students: Int = 0,
    val recorded: Boolean = false,
)
