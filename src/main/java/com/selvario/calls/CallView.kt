package com.selvario.calls

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding a payload with missing keys fills them in; a missing
 * state decodes as "ended", making isLive false.
 */
@Serializable
data class CallView(
  val id: String = "",
  val channel: String = "app",
  val kind: String = "audio",
  val direction: String = "out",
  val state: String = "ended",            // ringing | connecting | active | ended
  val endReason: String? = null,
  val conversationId: String? = null,
  val from: CallParty = CallParty(),
  val to: CallParty = CallParty(),
  val answeredBy: CallAnswerer? = null,
  val answeredDevice: String? = null,
  val mine: String? = null,
  val dropped: Boolean = false,
  val startedAt: String? = null,
  val ringUntil: String? = null,
  val ringingAt: String? = null,
  val answeredAt: String? = null,
  val connectedAt: String? = null,
  val endedAt: String? = null,
  val durationSec: Int = 0,
  val outcome: String? = null,
  val notes: List<CallNote>? = null,
  val peer: Boolean = false,
) {
  /**
   * A getter without a backing field, so it is not serialized. The string match is exact and
   * case-sensitive, so "ended" or any unlisted value such as "Active" gives false.
   */
  val isLive: Boolean get() = state in ACTIVE_STATES

  companion object {
    // States in which the call has not ended yet.
    val ACTIVE_STATES = setOf("ringing", "connecting", "active")
  }
}
