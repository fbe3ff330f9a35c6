/*
 * Holds one queue row decoded by kotlinx.serialization, with an optional nested student.
 */
package com.selvario.staff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as an empty id, "submitted" status, false or
 * null; id reads the "_id" key.
 */
@Serializable
data class StaffQueueRow(
    @SerialName("_id") val id: String = "",
    val status: String = "submitted",
    val submittedAt: String? = null,
    val isLateSubmission: Boolean = false,
    val marksObtained: Double? = null,
    val totalMarksSnapshot: Double? = null,
    val checkingStartedByName: String? = null,
    val checkedByName: String? = null,
    val student: StaffQueueStudent? = null,
)
