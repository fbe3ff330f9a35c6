/*
 * Serializable tag record; missing keys decode to empty id and name, a default color, and zero
 * count.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTag(
    val id: String = "",
    val name: String = "",
    val color: String = "#7c4dff",
    val count: Int = 0,
)
