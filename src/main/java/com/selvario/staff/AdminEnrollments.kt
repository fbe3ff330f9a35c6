/*
 * Serializable enrollment counts for courses and packages with a separate total, each defaulting
 * to zero.
 */
package com.selvario.staff

import kotlinx.serialization.Serializable

@Serializable
data class AdminEnrollments(
    val courses: Int = 0,
    val packages: Int = 0,
    val total: Int = 0,
)
