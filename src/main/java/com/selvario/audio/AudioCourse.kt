/*
 * Serializable course record; defaults let absent keys decode as empty strings and a null price.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioCourse(
    val id: String = "",
    val title: String = "",
    val image: String = "",
    val price: AudioPrice? = null,
) {
    companion object
}
