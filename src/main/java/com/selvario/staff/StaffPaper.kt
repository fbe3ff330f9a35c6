/*
 * Serializable record of one student's paper for a test, with its status, file links, marks and
 * lock holder.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field, with status falling
 * back to "submitted".
 */
@Serializable
data class StaffPaper(
    val id: String = "",
    val testId: String = "",
    val testTitle: String = "",
    val totalMarks: Double? = null,
    val student: String = "",
    val status: String = "submitted",
    val submittedAt: String? = null,
    val late: Boolean = false,

    val answerUrl: String? = null,
    val questionUrl: String? = null,
    val solutionUrl: String? = null,
    val checkedUrl: String? = null,

    val marks: Double? = null,
    val checkedBy: String? = null,

    val lockedBy: String? = null,
    val lockedById: String? = null,
)
