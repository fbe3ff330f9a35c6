/*
 * Route Object whose course id is optional and defaults to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LearnProgressRoute(
    val courseId: String? = null
)
