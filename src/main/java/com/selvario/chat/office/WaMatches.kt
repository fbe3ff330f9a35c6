/*
 * Serializable list of WaStudent entries plus an optional linkedTo string; absent fields fall back
 * to an empty list and null.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaMatches(
    val students: List<WaStudent> = emptyList(),
    val linkedTo: String? = null,
)
