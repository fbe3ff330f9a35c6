package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * Students found for manual enrolment; a missing items key decodes as an empty list.
 */
@Serializable
data class StaffStudents(
    val items: List<StaffStudent> = emptyList(),
)
