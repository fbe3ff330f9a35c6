/*
 * Holds an enrollment's completion percentage and last access time, both optional.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentProgress(
    val completionPercentage: Int? = null,
    val lastAccessedAt: String? = null
)
