/*
 * Holds one HR request as a serializable record. Every field has a default, so decoding tolerates
 * missing keys. Approval progress lives in step, stepCount, steps and trail.
 */
package com.selvario.hr

import kotlinx.serialization.Serializable

/** One HR request and where it stands in its approval steps. */
@Serializable
data class HrRequest(
    val id: String = "",
    val kind: String = "",
    val employeeId: String? = null,
    val requesterName: String = "",
    val title: String = "",
    val summary: String = "",
    val status: String = "pending",
    val step: Int = 0,
    val stepLabel: String = "",
    val stepCount: Int = 0,
    val steps: List<HrStep> = emptyList(),
    val waitingNames: List<String> = emptyList(),
    val anyAdmin: Boolean = false,
    val trail: List<HrTrail> = emptyList(),
    val createdAt: String? = null,
    val decidedAt: String? = null,
    val appliedAt: String? = null,
    val applyError: String = "",
    val can: Boolean = false,
    val canCancel: Boolean = false
) {
    /**
     * Matches only the exact string "pending", which is also the default status.
     */
    val isPending: Boolean get() = status == "pending"
}
