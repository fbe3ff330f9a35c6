package com.selvario.hr

import kotlinx.serialization.Serializable

/**
 * A team roster around [me]. [isEmpty] is true when there is no [lead],
 * no [reports] and no [peers].
 */

@Serializable
data class HrTeam(
    val me: HrCard? = null,
    val lead: HrCard? = null, // my reporting manager
    val reports: List<HrCard> = emptyList(), // direct reports
    val peers: List<HrCard> = emptyList(),
) {
    /**
     * [me] is not checked, so a team holding only [me] still counts as empty.
     */
    val isEmpty: Boolean get() = lead == null && reports.isEmpty() && peers.isEmpty()
}
