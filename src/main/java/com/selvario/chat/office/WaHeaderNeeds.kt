/*
 * Serializable format string, defaulting to TEXT, paired with a list of hole names.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class WaHeaderNeeds(
    val format: String = "TEXT",
    val holes: List<String> = emptyList(),
)
