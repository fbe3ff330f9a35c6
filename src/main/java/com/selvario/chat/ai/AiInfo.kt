package com.selvario.chat.ai

import kotlinx.serialization.Serializable

// ── Config ─────────────────────────────────────────────────────────────
@Serializable data class AiInfo(
  val on: Boolean = false,
  val name: String = "AI assistant",
  val askLabel: String = "Ask AI",
  val welcome: String = "",
  val suggestions: List<String> = emptyList(),
  val menu: List<AiMenuItem> = emptyList(),
)
