package com.selvario.chat.ai

import kotlinx.serialization.Serializable

/** Packet envelope: `{success, data, code?, message?}`. */
@Serializable data class AiEnvelope<T>(
  val success: Boolean = false,
  val data: T? = null,
  val code: String? = null,
  val message: String? = null,
)
