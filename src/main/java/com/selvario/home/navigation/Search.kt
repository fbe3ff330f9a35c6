/*
 * Serializable holder of four optional strings, each defaulting to null, so Search() needs no
 * arguments.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Search(
    val courseId: String? = null,
    val courseTitle: String? = null,
    val query : String? = null,
    val date : String? = null,
)
