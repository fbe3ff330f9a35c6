package com.selvario.staff

import kotlinx.serialization.Serializable

/**
 * One student row in [StaffStudents]; absent contact fields decode as null.
 */
@Serializable
data class StaffStudent(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    val email: String? = null,
)
