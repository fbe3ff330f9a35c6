/*
 * Pairs a CallView with its direction, state and display name; mute, hold, quality, relay, start
 * time and end details default to false or unset.
 */
package com.selvario.calls

data class LiveCall(
    val call: CallView,
    val role: CallDirection,
    val phase: CallState,
    val name: String,
    val avatar: String? = null,
    val office: Boolean = false,
    val muted: Boolean = false,
    val peerMuted: Boolean = false,
    val held: Boolean = false,
    val level: CallQualityLevel? = null,
    val relay: Boolean? = null,
    val sinceMs: Long? = null,
    val end: CallEndReason? = null,
    val endText: String? = null,
) {
    val callId get() = call.id
    /**
     * Every state but ENDED counts as active.
     */
    val isActive get() = phase != CallState.ENDED
}
