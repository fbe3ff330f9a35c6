/*
 * Serializable record of an audio item; every field has a default, so decoding tolerates absent
 * keys.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioItemInfo(
    val id: String = "",
    val title: String = "",
    val courseId: String = "",
    val isFree: Boolean = false
)
