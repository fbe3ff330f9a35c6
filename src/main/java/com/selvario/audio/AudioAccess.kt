/*
 * Serializable access decision that decodes missing fields as not allowed, with an empty reason
 * and a null message and course.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioAccess(
    val allowed: Boolean = false,
    val reason: String = "",
    val message: String? = null,
    val course: AudioCourse? = null
)
