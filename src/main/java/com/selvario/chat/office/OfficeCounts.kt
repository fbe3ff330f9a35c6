/*
 * Serializable office totals; every field defaults to zero or an empty map, so fields absent from
 * the input decode as those defaults.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeCounts(
    val waiting: Int = 0, val unassigned: Int = 0, val mine: Int = 0,
    val leads: Int = 0, val leadStages: Map<String, Int> = emptyMap(),
    val followUpsDue: Int = 0, val badge: Int = 0,
)
