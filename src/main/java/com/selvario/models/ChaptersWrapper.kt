/*
 * Serializable model for a course-content section, holding its chapter list alongside optional
 * display settings such as colour, image, description and dropdown state.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * When a key is absent while decoding, its default is used; since every field is nullable, an
 * explicit null is kept rather than replaced.
 */
@Serializable
data class ChaptersWrapper(
    val title: String? = "Course Content",
    val chapters: List<ChapterData>? = null,
    val accentColor: String? = null,
    val imageUrl: String? = null,
    val description: String? = null,
    val showDropdown: Boolean? = false,
    val initiallyOpen: Boolean? = true
)
