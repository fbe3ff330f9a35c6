package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so an empty object decodes to an empty queue at index 0, speed 1.
 */
@Serializable
data class AudioResume(
  val queue: List<AudioTrack> = emptyList(),
  val index: Int = 0,
  val posMs: Long = 0,
  val speed: Float = 1f,
  val itemId: String? = null,
  val user: String? = null,
)
