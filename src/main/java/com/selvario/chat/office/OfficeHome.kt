/*
 * Holds one serializable snapshot of office state, including availability, the current user, the
 * team, counts, tags and optional settings; because every property has a default,
 * kotlinx.serialization can decode input that omits any of them.
 */
package com.selvario.chat.office

import com.selvario.chat.ChatSettings
import kotlinx.serialization.Serializable

/**
 * A bare OfficeHome() is unavailable and open, with leads on, "manual" assignment, no team or
 * tags, and null reason, message, settings and syncToken.
 */
@Serializable
data class OfficeHome(
    val available: Boolean = false,
    val reason: String? = null,
    val message: String? = null,
    val me: OfficeMe = OfficeMe(),
    val office: OfficeAccount = OfficeAccount(),
    val ringOutsideHours: Boolean = false,
    val assign: String = "manual",
    val claimOnReply: Boolean = false,
    val leadsOn: Boolean = true,
    val team: List<OfficeTeamMember> = emptyList(),
    val unassignedWaiting: Int = 0,
    val open: Boolean = true,
    val counts: OfficeCounts = OfficeCounts(),
    val tags: List<OfficeTag> = emptyList(),
    val settings: ChatSettings? = null,
    val syncToken: String? = null,
)
