/*
 * Serializable field entry with a label and direct flag, where absent keys decode to empty strings
 * or false.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrField(
    val field: String = "",
    val label: String = "",
    val direct: Boolean = false,
)
