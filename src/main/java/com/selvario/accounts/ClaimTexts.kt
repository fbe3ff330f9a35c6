package com.selvario.accounts

import com.selvario.hr.HrTextFormatter

/**
 * Wording and small checks for expense claims.
 *
 * Everything here is pure: no UI, no network.
 */
internal object ClaimTexts {

    /** Formats an amount kept in paisa as money. */
    fun formatMoney(paisa: Long, currency: String): String =
        com.selvario.staff.StaffFormatter.formatMoney(paisa / 100.0, currency)

    /**
     * A status as a person reads it, not the word the server stores. Any other
     * status gets a capital first letter.
     */
    fun statusLabel(s: String): String = when (s) {
        "draft" -> "Draft"
        "waiting" -> "Waiting"
        "approved" -> "Approved"
        "rejected" -> "Not approved"
        "paid" -> "Paid back"
        "cancelled" -> "Cancelled"
        else -> s.replaceFirstChar { it.uppercase() }
    }

    /**
     * One line that explains the status. Empty when there is nothing to add.
     */
    fun stateNote(c: AccClaim): String = when (c.state) {
        "waiting" -> "It waits for someone to approve it."
        "approved" -> "Approved${byName(c.decidedBy)}. The office will pay you back."
        "rejected" -> "Not approved${byName(c.decidedBy)}."
        "paid" -> "Paid back to you."
        "cancelled" -> "It was cancelled."
        else -> ""
    }

    /** " by {name}", or nothing when the name is blank. */
    private fun byName(name: String): String = if (name.isBlank()) "" else " by $name"

    /** One short line: "head · day", leaving out blank parts. */
    fun rowSummary(c: AccClaimRow, calendar: String): String =
        listOf(c.head, formatDate(c.day, c.dayLocal, calendar))
            .filter { it.isNotBlank() }.joinToString(" · ")

    /** The same summary for a draft, from the fields that already live on it. */
    fun draftSummary(d: AccDraft): String =
        listOf(d.headName, d.note).filter { it.isNotBlank() }.joinToString(" · ")
            .ifBlank { "Not filled in yet" }

    /**
     * A day in the shop's calendar. When the shop books in BS and the Nepali day
     * ("yyyy-MM-dd") differs from [day], it reads as "day month year" with the
     * Nepali month name; otherwise [day] reads as a short date.
     */
    fun formatDate(day: String, dayLocal: String, calendar: String): String {
        // The length check keeps the substrings below in range, and a Nepali day equal to [day]
        // falls back to the short date.
        if (calendar == "bs" && dayLocal.length == 10 && dayLocal != day) {
            val y = dayLocal.take(4).toIntOrNull()
            val m = dayLocal.substring(5, 7).toIntOrNull()
            val d = dayLocal.substring(8, 10).toIntOrNull()
            // The month check keeps the index 0 to 11. Leading zeros drop, so "2081-04-05" reads
            // as "5 <fourth month> 2081".
            if (y != null && m != null && d != null && m in 1..12) {
                return "$d ${HrTextFormatter.nepaliMonthNames[m - 1]} $y"
            }
        }
        return HrTextFormatter.formatShortDate(day)
    }

    /**
     * The typed amount in the money format, or the trimmed text when it is not a
     * number. Empty when nothing is typed.
     */
    fun formatAmount(typed: String, currency: String): String {
        val t = typed.trim()
        if (t.isBlank()) return ""
        val n = t.toDoubleOrNull() ?: return t
        return com.selvario.staff.StaffFormatter.formatMoney(n, currency)
    }

    /**
     * Checks the draft and says what to fix first, or null when it is ready to send.
     */
    fun submitError(amountText: String, day: String, headId: String, note: String, nowDate: String): String? {
        val amt = amountText.trim()
        if (amt.isBlank()) return "Type the amount you paid"
        if (!AMOUNT_RE.matches(amt)) return "The amount is a number with at most 2 decimals"
        // Values like "0", "00.0" and "0.00" match the pattern but are zero, so they count as no
        // amount.
        if (amt.all { it == '0' || it == '.' }) return "Type the amount you paid"
        if (day.isBlank()) return "Pick the day you paid"
        // The days are compared as text, which orders them correctly only when both are
        // zero-padded "yyyy-MM-dd". A blank [nowDate] skips the check.
        if (nowDate.isNotBlank() && day > nowDate) return "The day cannot be in the future"
        if (headId.isBlank()) return "Pick what it was for"
        if (note.trim().length < 3) return "Write what it was for"
        return null
    }

    /**
     * Up to 10 whole digits and 1 or 2 decimals, so "12." and ".5" are refused when sending.
     */
    private val AMOUNT_RE = Regex("\\d{1,10}(\\.\\d{1,2})?")

    /**
     * Only digits and at most one dot, never a sign. Keeps [current] when the
     * edit would not be a valid amount.
     */
    fun cleanAmount(current: String, raw: String): String {
        // A comma counts as the decimal point.
        val fixed = raw.replace(',', '.').filter { it.isDigit() || it == '.' }
        // "1,5" becomes "1.5", and "-5" becomes "5" because the sign is filtered out. "1.2.3" or a
        // third decimal keeps [current].
        return if (fixed.matches(AMOUNT_EDIT_RE)) fixed else current
    }

    /**
     * Every part is optional, so half-typed input such as "", "." or "12." survives editing, and
     * [submitError] rejects it later.
     */
    private val AMOUNT_EDIT_RE = Regex("\\d{0,10}(\\.\\d{0,2})?")

    /** A one-line summary: what waits to be acted on, the last claim, or a fallback. */
    fun headline(status: AccStatus, pendingCount: Int, yours: AccClaimRow?): String = when {
        // Claims waiting for this approver come before the person's own unsent claims.
        status.approve && status.waiting > 0 ->
            if (status.waiting == 1) "1 expense waits for you" else "${status.waiting} expenses wait for you"
        pendingCount > 0 ->
            if (pendingCount == 1) "1 claim is not sent yet" else "$pendingCount claims are not sent yet"
        yours != null -> {
            val head = yours.head.ifBlank { "Your last claim" }
            "$head: ${statusLabel(yours.state).lowercase()}"
        }
        status.claim -> "Claim back what you paid"
        else -> "Expenses that wait for you"
    }

    /** The message after approving or rejecting a claim, naming the person who made it. */
    fun decisionMessage(c: AccClaim, approve: Boolean): String {
        val name = c.by.ifBlank { "The person" }
        return if (approve) {
            "Approved. $name is told in My claims."
        } else {
            "Not approved. $name sees your reason."
        }
    }
}
