/*
 * Holds one attendance request as a serializable record, with its punches and approval steps;
 * every field has a default, so decoding succeeds when keys are missing, and status starts as
 * pending.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/** An attendance request by an employee, with its approval steps. */
@Serializable
data class AttRequest(
    val id: String = "",
    val kind: String = "",
    val employeeId: String = "",
    val name: String = "",
    val day: String = "",
    val to: String? = null,
    val part: String? = null,
    val from: String? = null,
    val until: String? = null,
    val minutes: Int? = null,
    val punches: List<ReqPunch> = emptyList(),
    val reason: String = "",
    val status: String = "pending",
    val steps: List<AttStep> = emptyList(),
    val waitingFor: String? = null,
    val decidedAt: String? = null,
    val createdAt: String? = null,
) {
    /**
     * An empty companion still lets extension functions be declared on AttRequest.Companion.
     */
    companion object
}
