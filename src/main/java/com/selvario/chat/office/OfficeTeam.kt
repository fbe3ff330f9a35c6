/*
 * Serializable team snapshot; any field missing from input decodes to its default.
 */
package com.selvario.chat.office

import kotlinx.serialization.Serializable

@Serializable
data class OfficeTeam(
    val team: List<OfficeTeamMember> = emptyList(),
    val unassignedWaiting: Int = 0,
    val assign: String = "manual",
)
