/*
 * Serializable record needing only sectionId, since title, imageUrl and description default to
 * empty strings.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SectionCourse(
    val sectionId: String,
    val title: String = "",
    val imageUrl: String = "",
    val description: String = ""
)
