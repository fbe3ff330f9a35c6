/*
 * Holds an optional student name; a missing key decodes to null.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class StaffQueueStudent(
    val name: String? = null,
)
