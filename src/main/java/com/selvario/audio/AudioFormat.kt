package com.selvario.audio

import java.util.Locale

fun formatClock(ms: Long): String {
    // Negative input clamps to zero and shows "0:00". An input of 3725000 gives "1:02:05"; hours
    // appear only when nonzero.
    val total = ms.coerceAtLeast(0L) / 1000
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    return if (hours > 0) "$hours:${minutes.twoDigits()}:${seconds.twoDigits()}" else "$minutes:${seconds.twoDigits()}"
}

/**
 * Pads only single digits; the minutes and seconds passed in are always below 60.
 */
private fun Long.twoDigits(): String = if (this < 10) "0$this" else "$this"

/** "12 h 30 min" from a count of seconds. */
fun formatHoursMinutes(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    // Under a minute falls through to seconds: 45 gives "45 sec", 0 gives "0 sec", 3600 gives "1
    // h".
    return when {
        hours > 0 && minutes > 0 -> "$hours h $minutes min"
        hours > 0 -> "$hours h"
        minutes > 0 -> "$minutes min"
        else -> "$total sec"
    }
}

/** The unit in upper case, then the whole count grouped by thousands, e.g. "PDF 12,500". */
fun formatCountWithUnit(count: Double, unit: String): String {
    // The fraction is dropped, not rounded: 12500.9 counts as 12500.
    val whole = count.toLong()
    // Reversed so the groups of three count from the ones digit: 1234567 gives "1,234,567".
    val grouped = whole.toString().reversed().chunked(3).joinToString(",").reversed()
    val label = unit.trim().uppercase(Locale.ROOT)
    // A blank unit drops the label, so no leading space is left.
    return listOf(label, grouped).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * The denial message for a backend access reason.
 */


fun accessMessage(key: String, message: String?, canAct: Boolean): AudioDeniedWords {
    // A non-null message always replaces the default text. Only purchase and expiry offer an
    // action, and only when canAct. Unknown keys get the generic alert.
    return when (key) {
        "not_ready" -> AudioDeniedWords(
            title = "Not ready yet",
            message = message
                ?: "This audio is being prepared. Please try again in a few minutes.",
            courseButton = null,
            dismiss = "OK",
        )
        "update_needed" -> AudioDeniedWords(
            title = "Update the app",
            message = message ?: "Update the app to listen to this.",
            courseButton = null,
            dismiss = "OK",
        )
        "purchase_needed" -> AudioDeniedWords(
            title = "Purchase needed",
            message = message ?: "Buy the course to listen to this.",
            courseButton = if (canAct) "See the course" else null,
            dismiss = if (canAct) "Not now" else "OK",
        )
        "expired" -> AudioDeniedWords(
            title = "Your access has ended",
            message = message
                ?: "Your access to this course has ended. Renew it to keep listening.",
            courseButton = if (canAct) "Renew the course" else null,
            dismiss = if (canAct) "Not now" else "OK",
        )
        "device" -> AudioDeniedWords(
            title = "Log in again",
            message = message ?: "Log in again on this phone to listen to this.",
            courseButton = null,
            dismiss = "OK",
        )
        // Anything else: one generic message.
        else -> AudioDeniedWords(
            title = "Not available",
            message = message ?: "This audio is not available.",
            courseButton = null,
            dismiss = "OK",
        )
    }
}

/**
 * Where the audio entry points show: nowhere unless eligible and not blocked;
 * otherwise a saved choice wins, and without one a tab below 5, else a home card.
 */
fun spotFor(persisted: String?, eligible: Boolean, audioBlocked: Boolean, readableAudioLifetimeFailures: Int): AudioSpot {
    // Both checks come before the saved choice, so a saved "tab" never shows while ineligible or
    // blocked.
    if (!eligible) return AudioSpot(false, false)
    if (audioBlocked) return AudioSpot(false, false)
    // A null or unrecognised saved value falls back to the failure count.
    return when (persisted) {
        "home_card" -> AudioSpot(false, true)
        "tab" -> AudioSpot(true, false)
        "hidden" -> AudioSpot(false, false)
        else -> if (readableAudioLifetimeFailures < 5) AudioSpot(true, false) else AudioSpot(false, true)
    }
}
