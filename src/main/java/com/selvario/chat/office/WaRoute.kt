package com.selvario.chat.office

import kotlinx.serialization.Serializable

// Channel config for a WhatsApp conversation: institute, chat and mode (both default to
// "last"), minute thresholds, and the follow-up target.
@Serializable data class WaRoute(val institute: String = "last", val chat: String? = null, val mode: String = "last", val afterMin: Int = 2, val smartMin: Int = 10, val next: WaNext = WaNext())
