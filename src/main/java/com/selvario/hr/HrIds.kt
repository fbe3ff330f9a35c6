/*
 * Serializable wrapper for a list of string IDs, empty when absent.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrIds(
    val have: List<String> = emptyList(),
)
