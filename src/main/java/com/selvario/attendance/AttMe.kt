package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * The current user's attendance state: whether attendance is [on], the
 * [employee] record, the site's [timeZone], [today]'s summary, the
 * [punches] list and whether the user [hasTeam].
 */
@Serializable
data class AttMe(
    val on: Boolean = false,
    val employee: AttPerson? = null,
    val timeZone: String = "",
    val today: AttDay? = null,
    val punches: List<AttPunch> = emptyList(),
    val hasTeam: Boolean = false,
)
