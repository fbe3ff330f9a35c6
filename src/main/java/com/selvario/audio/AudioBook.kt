/*
 * Serializable audiobook record in which every field has a default, so keys missing from decoded
 * data become empty strings, zero, false or the type "book".
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioBook(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val narrator: String = "",
    val type: String = "book",
    val cover: String = "",
    val parts: Int = 0,
    val duration: Int = 0,
    val free: Boolean = false,
    val plays: Int = 0,
    val description: String = ""
)
