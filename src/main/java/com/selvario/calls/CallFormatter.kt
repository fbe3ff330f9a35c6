package com.selvario.calls

import kotlin.random.Random

/**
 * Helpers that turn call data into text and ids.
 */
object CallFormatter {

    /** `1:23` under an hour, `1:05:09` over it. */
    fun formatDuration(seconds: Int): String {
        // Negative input is shown as 0:00.
        val total = seconds.coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // For example, 83 gives 1:23 and 3725 gives 1:02:05.
        return if (h > 0) "$h:${pad2(m)}:${pad2(s)}" else "$m:${pad2(s)}"
    }

    /**
     * Map a finished call's state to why it ended, as seen from the given side.
     */
    fun endReasonFor(view: CallView, direction: CallDirection): CallEndReason = when (view.state) {
        "failed" -> CallEndReason.FAILED
        "missed" -> if (direction == CallDirection.CALLER) CallEndReason.NO_ANSWER else CallEndReason.MISSED
        "busy" -> if (direction == CallDirection.CALLER) CallEndReason.BUSY else CallEndReason.MISSED
        "cancelled" -> if (direction == CallDirection.CALLER) CallEndReason.CANCELLED else CallEndReason.MISSED
        "declined" -> CallEndReason.DECLINED
        else -> if (view.endReason == "lost") CallEndReason.LOST else CallEndReason.ENDED
    }

    /** The sentence shown for a finished call. */
    fun describeEnd(reason: CallEndReason, durationSec: Int): String = when (reason) {
        // The duration is appended only when it is positive, for both ENDED and LOST.
        CallEndReason.ENDED -> if (durationSec > 0) "Call ended · ${formatDuration(durationSec)}" else "Call ended"
        CallEndReason.LOST -> if (durationSec > 0) "The connection was lost · ${formatDuration(durationSec)}" else "The connection was lost"
        CallEndReason.NO_ANSWER -> "No answer"
        CallEndReason.BUSY -> "On another call"
        CallEndReason.DECLINED -> "Declined"
        CallEndReason.FAILED -> "Could not connect"
        CallEndReason.CANCELLED -> "Call cancelled"
        CallEndReason.MISSED -> "Missed call"
    }

    /** What to tell the user when a call cannot be placed. */
    fun failureMessage(reason: String, detail: String?): String {
        // The build has no engine.
        if (reason == "not_in_build") return "Calls are not in this version of the app yet"
        // These reasons are checked before detail, so the host's words never replace them.
        if (reason == "mic_denied") {
            return "The app is not allowed to use the microphone. " +
                "Allow it in the phone's settings and call again."
        }
        if (reason == "no_mic") return "No microphone was found."
        if (reason == "mic_busy") return "The microphone is in use by another app."
        if (reason == "network") return "No connection. Check the internet and call again."
        // Otherwise use the host's own words when it sent any.
        if (!detail.isNullOrBlank()) return detail
        // These texts apply only when the host sent no usable detail.
        return when (reason) {
            "closed" -> "The office is closed now. Send a message and they will call you back."
            "no_one" -> "Nobody in the office can take a call right now. Send a message instead."
            "calls_off" -> "Calls are switched off"
            "on_call" -> "You are already on a call"
            "too_many" -> "That is enough calls for today. Send a message instead."
            "over" -> "This call is over"
            "answered_elsewhere" -> "Someone else answered this call"
            "other_device" -> "This call is on another device"
            else -> "The call could not be placed"
        }
    }

    /**
     * Rates the connection from round-trip time and packet loss; null when neither is known.
     */
    fun qualityFor(roundTrip: Int?, packetLoss: Double?): CallQualityLevel? {
        // Null only when both are missing; a missing value counts as 0, which never lowers the
        // rating.
        if (roundTrip == null && packetLoss == null) return null
        val loss = packetLoss ?: 0.0
        val rtt = roundTrip ?: 0
        return when {
            // Either measure alone can lower the rating. For example, roundTrip 350 with loss 1.0
            // gives FAIR.
            loss >= 8.0 || rtt >= 600 -> CallQualityLevel.POOR
            loss >= 2.5 || rtt >= 300 -> CallQualityLevel.FAIR
            else -> CallQualityLevel.GOOD
        }
    }

    /** The status line for a live call. */
    fun statusText(liveCall: LiveCall, seconds: Int): String = when (liveCall.phase) {
        CallState.PREPARING -> if (liveCall.role == CallDirection.CALLER) "Calling…" else "Connecting…"
        CallState.OUTGOING -> if (liveCall.call.ringingAt != null) "Ringing…" else "Calling…"
        CallState.CONNECTING -> "Connecting…"
        CallState.RECONNECTING -> "Reconnecting…"
        CallState.ACTIVE -> if (liveCall.held) "On hold" else formatDuration(seconds)
        CallState.ENDED -> liveCall.endText ?: "Call ended"
    }

    /** The row model for a call: who, which side, and its status label. */
    fun buildRowModel(view: CallView, peerWrote: Boolean): CallRow {
        // Whether this side placed the call.
        val mine = view.mine == "a" || (view.mine == null && peerWrote && view.direction == "out")
        val party = if (mine) view.to else view.from
        // Only the receiving side sees a call as missed.
        val missed = !mine && view.state in setOf("missed", "cancelled", "busy")
        val stateLabel = when (view.state) {
            "failed" -> "Could not connect"
            "missed" -> if (mine) "No answer" else "Missed"
            "busy" -> if (mine) "Busy" else "Missed"
            "ended" -> formatDuration(view.durationSec)
            "cancelled" -> if (mine) "Cancelled" else "Missed"
            "declined" -> "Declined"
            "ringing" -> "Ringing"
            else -> "In call"
        }
        // Fallback order: name, then "Office", then the phone number, then "Call".
        val name = when {
            party.name.isNotBlank() -> party.name
            party.office -> "Office"
            party.phone != null -> "+" + party.phone
            else -> "Call"
        }
        val whatsApp = view.channel == "whatsapp"
        return CallRow(name, party.avatar, party.office, mine, missed, stateLabel, whatsApp)
    }

    fun buildCallTarget(view: CallView, peerWrote: Boolean): CallTarget? {
        val row = buildRowModel(view, peerWrote)
        // The party that matches the row.
        val party = if (row.outgoing) view.to else view.from
        return when {
            // Order matters: without peerWrote, a peer with a user is called directly and
            // everything else goes to the office.
            !peerWrote && view.peer && party.userId != null ->
                CallTarget(party.userId, view.conversationId, row.name, row.avatar, "app", false)
            // The office.
            !peerWrote -> CallTarget(name = row.name, avatar = row.avatar, office = true)
            // No user and no conversation: nothing to call.
            party.userId == null && view.conversationId == null -> null
            // A WhatsApp call with no user.
            party.userId == null && view.channel == "whatsapp" -> null
            else ->
                CallTarget(party.userId, view.conversationId, row.name, row.avatar, "app", false)
        }
    }

    // ----- Call logs -----

    /** What the bubble says for a call log. */
    fun chatCallLabel(tag: ChatCallInfo, peerWrote: Boolean): String {
        // Any other state, such as missed or cancelled, reads as unanswered from this side.
        return when (tag.state) {
            "failed" -> "Call could not connect"
            "busy" -> if (peerWrote) "Was on another call" else "Missed voice call"
            "declined" -> "Call declined"
            "ended" -> "Voice call · ${formatDuration(tag.durationSec)}"
            else -> if (peerWrote) "No answer" else "Missed voice call"
        }
    }

    /** Whether a call log counts as missed. */
    fun isMissedLike(tag: ChatCallInfo, peerWrote: Boolean): Boolean {
        // A log where peerWrote is true is never missed.
        if (peerWrote) return false
        return tag.state in setOf("missed", "busy", "cancelled")
    }

    // ----- IDs -----

    /** Keeps ASCII letters, digits and `_.:-`, at most 80 of them; null when fewer than 6 remain. */
    fun sanitizeId(raw: String?): String? {
        // isLetterOrDigit also accepts non-ASCII letters, hence the ASCII bound. Filtering runs
        // before truncation, so "ab c!12345" gives "abc12345".
        val cleaned = (raw ?: "").filter { (it.isLetterOrDigit() && it < '\u0080') || it in "_.:-" }.take(80)
        // Null input or fewer than 6 kept characters gives null.
        return cleaned.takeIf { it.length >= 6 }
    }

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** A random alphanumeric id. */
    fun randomId(length: Int = 22): String {
        val sb = StringBuilder(length)
        // Each character is drawn uniformly from the 62 symbols; the default length is 22.
        repeat(length) { sb.append(ALPHABET[Random.nextInt(ALPHABET.length)]) }
        return sb.toString()
    }

    /**
     * Only single digits are padded: 5 gives "05" and 42 stays "42".
     */
    private fun pad2(value: Int): String = if (value < 10) "0$value" else value.toString()
}
