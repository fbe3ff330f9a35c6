/*
 * Describes one enrollment, grouping its access, progress and content records for
 * kotlinx.serialization.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is missing.
 */
@Serializable
data class EnrollmentItem(
    val enrollmentId: String? = null,
    val type: String? = null,
    val itemId: String? = null,
    val access: EnrollmentAccess? = null,
    val progress: EnrollmentProgress? = null,
    val enrolledAt: String? = null,
    val content: EnrollmentContent? = null,
    val webAvailable: Boolean? = null
)
