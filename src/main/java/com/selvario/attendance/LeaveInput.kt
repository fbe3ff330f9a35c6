/*
 * Carries the fields of a leave request as a serializable value.
 */
package com.selvario.attendance

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when keys are missing.
 */
@Serializable
data class LeaveInput(
    val typeId: String = "",
    val from: String = "",
    val to: String = "",
    val startPart: String = "full",
    val endPart: String = "full",
    val reason: String = "",
)
