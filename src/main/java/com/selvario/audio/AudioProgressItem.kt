package com.selvario.audio

import kotlinx.serialization.Serializable

/**
 * Decoding requires trackId, pos, dur and secs; other absent fields fall back to false or null.
 */
@Serializable
data class AudioProgressItem(
  val trackId: String,
  val pos: Int,
  val dur: Int,
  val secs: Int,
  val done: Boolean = false,
  val started: Boolean = false,
  val speed: Double? = null,
  val itemId: String? = null,
)
