/*
 * Serializable course plus its chapter list; a missing title or chapters decodes as empty.
 */
package com.selvario.learn

import kotlinx.serialization.Serializable

@Serializable
data class LearnCourseChapters(
    val id           : String,
    val title        : String = "",
    val chapters     : List<LearnChapter> = emptyList()
) {
    companion object
}
