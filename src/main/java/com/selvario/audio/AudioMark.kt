/*
 * Serializable named point at t; both fields default when their keys are absent.
 */
package com.selvario.audio

import kotlinx.serialization.Serializable

@Serializable
data class AudioMark(
    val t: Double = 0.0,
    val title: String = "",
)
