/*
 * Serializable data whose course id and type are nullable and default to null, so it can be built
 * with no arguments.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetail(val courseId: String? = null, val type: String? = null)
