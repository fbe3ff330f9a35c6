/*
 * Serializes each comment author role as the lowercase string in its SerialName, so INSTRUCTOR
 * becomes instructor.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CommentAuthorRole {
    @SerialName("student") STUDENT,
    @SerialName("instructor") INSTRUCTOR,
    @SerialName("ai") AI,
}
