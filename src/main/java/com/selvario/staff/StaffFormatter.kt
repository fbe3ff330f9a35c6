/*
 * Turns money amounts, counts, ISO dates, instants and "page/id" routes into short display
 * strings. Money goes through a symbol lookup, an integer split into major and minor units, and a
 * grouping style chosen by currency code. The instant helpers parse ISO text with parseEpochMillis
 * and render it in a caller-given fixed UTC offset, and formatDayTime combines formatInstant,
 * formatDateRelative and formatTime. Unparseable input is passed back unchanged or yields an empty
 * string instead of throwing. The only shared state is a set of read-only lookup tables.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.staff

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.asTimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.math.roundToLong
import kotlin.time.Instant

/*
 * Locale-free presentation helpers for staff notifications. Everything is
 * pure — clock instants and UTC offsets are passed in by the caller.
 */
object StaffFormatter {

private val currencySymbols = mapOf(
    "NPR" to "Rs", "INR" to "₹", "USD" to "$", "AUD" to "A$", "GBP" to "£", "EUR" to "€",
)
/**
 * Codes in this set are grouped by groupIndian; every other code is grouped by groupThousands.
 */
private val indianGroupingCurrencies = setOf("NPR", "INR", "PKR", "BDT", "LKR")

private val monthNamesShort = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
private val weekdayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Works on the digits of the absolute value, so callers must add any sign. Example: 1234567
 * reverses to "7654321", chunks to "765,432,1" and reverses back to "1,234,567".
 */
fun groupThousands(amount: Long): String =
    kotlin.math.abs(amount).toString().reversed().chunked(3).joinToString(",").reversed()

fun groupIndian(amount: Long): String {
    val s = kotlin.math.abs(amount).toString()
    if (s.length <= 3) return s
    // The last three digits stay as one group and the rest split into pairs. Example: 1234567
    // keeps "567", and "1234" becomes "12,34", giving "12,34,567".
    return s.dropLast(3).reversed().chunked(2).joinToString(",").reversed() +
        "," + s.takeLast(3)
}

/**
 * Masked amounts render as four dots; negative amounts get a "-" prefix and,
 * when [defaultSign], positive ones a "+".
 */
fun formatMoney(
    amount: Double,
    currencyCode: String,
    maskAmounts: Boolean = false,
    defaultSign: Boolean = false,
): String {
    // Codes without an entry use the code itself as the symbol, for example "JPY 1,200".
    val symbol = currencySymbols[currencyCode] ?: currencyCode
    // A blank symbol drops both the prefix and its separating space.
    val prefix = if (symbol.isBlank()) "" else "$symbol "
    if (maskAmounts) return prefix + "••••"

    // Rounds to hundredths once and then works in whole numbers. Example: 1234.5 with INR gives
    // 123450, so major is 1234 and minor is 50, and the result is "₹ 1,234.50".
    val paise = kotlin.math.abs(amount * 100.0).roundToLong()
    val major = paise / 100
    val minor = (paise % 100).toInt()
    val grouped = if (currencyCode in indianGroupingCurrencies) groupIndian(major) else groupThousands(major)
    // Whole amounts print with no decimals, and a minor value of 5 pads to ".05".
    val cents = if (minor == 0) "" else "." + minor.toString().padStart(2, '0')
    val value = grouped + cents

    // The sign is tested on the rounded value, so -0.004 prints with no "-" and no "+".
    val sign = when {
        amount < 0 && paise != 0L -> "-"
        defaultSign && paise != 0L -> "+"
        else -> ""
    }
    // The sign goes before the symbol, as in "-Rs 1,500".
    return sign + prefix + value
}

/**
 * A count of 0 takes the plural form, as in "0 items".
 */
fun formatCount(count: Int, singular: String, plural: String = "${singular}s"): String =
    "$count " + if (count == 1) singular else plural

/** 2 not 2.0; 1.5 stays 1.5. */
fun formatDecimal(value: Double): String =
    if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        ((value * 10).roundToLong() / 10.0).toString()
    }

/** Blank or unparseable ISO instants yield null. */
fun parseEpochMillis(iso: String?): Long? {
    // Null or blank input returns before parsing, and runCatching turns parse failures into null.
    val text = iso?.takeIf { it.isNotBlank() } ?: return null
    return runCatching { Instant.parse(text).toEpochMilliseconds() }.getOrNull()
}

/**
 * Returns the yyyy-MM-dd calendar date of the instant as seen at the given offset.
 */
fun formatInstant(epochMillis: Long, offsetMinutes: Int): String =
    Instant.fromEpochMilliseconds(epochMillis)
        .toLocalDateTime(UtcOffset(minutes = offsetMinutes).asTimeZone()).date.toString()

/** Local wall-clock time of a stamped ISO instant, e.g. "6:11 PM". */
fun formatTime(iso: String?, offsetMinutes: Int): String {
    val epochMillis = parseEpochMillis(iso) ?: return ""
    val local = Instant.fromEpochMilliseconds(epochMillis)
        .toLocalDateTime(UtcOffset(minutes = offsetMinutes).asTimeZone())
    // Converts to a 12-hour clock: hour 0 shows as 12 AM and hour 13 shows as 1 PM.
    val hour = local.hour % 12
    val displayHour = if (hour == 0) 12 else hour
    val minute = local.minute.toString().padStart(2, '0')
    return "$displayHour:$minute ${if (local.hour < 12) "AM" else "PM"}"
}

private fun parseLocalDate(isoDate: String): LocalDate? =
    runCatching { LocalDate.parse(isoDate) }.getOrNull()

/**
 * isoDayNumber runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes weekdayNames.
 */
private fun weekdayName(date: LocalDate): String =
    weekdayNames[date.dayOfWeek.isoDayNumber - 1]

/** "Today" / "Yesterday" / "Tomorrow", else "Tue 23 Jun" (year when needed). */
fun formatDateRelative(isoDate: String, relativeTo: String): String {
    val date = parseLocalDate(isoDate) ?: return isoDate
    val today = parseLocalDate(relativeTo) ?: return isoDate
    // Each branch compares the date for equality with today or the day next to it. If today is
    // 2026-06-24, then 2026-06-23 reads "Yesterday".
    return when (date) {
        today -> "Today"
        today - DatePeriod(days = 1) -> "Yesterday"
        today + DatePeriod(days = 1) -> "Tomorrow"
        else -> {
            // The year is added only when it differs from today's, for example " 2025".
            val year = if (date.year == today.year) "" else " ${date.year}"
            "${weekdayName(date)} ${date.day} ${monthNamesShort[date.month.ordinal]}$year"
        }
    }
}

fun formatDateShort(isoDate: String): String {
    val date = parseLocalDate(isoDate) ?: return isoDate
    return "${date.day} ${monthNamesShort[date.month.ordinal]}"
}

fun formatMonthYear(isoMonth: String): String {
    // Appending "-01" lets a "yyyy-MM" month parse as its first day.
    val monthStart = parseLocalDate("$isoMonth-01") ?: return isoMonth
    val names = listOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")
    return "${names[monthStart.month.ordinal]} ${monthStart.year}"
}

/** "2026-06" shifted by [delta] months; unparseable input passes through. */
fun addMonths(isoMonth: String, delta: Int): String {
    val monthStart = parseLocalDate("$isoMonth-01") ?: return isoMonth
    // Shifting from day 1 keeps clear of end-of-month clamping and carries across years: "2026-01"
    // with -1 gives "2025-12".
    val shifted = monthStart + DatePeriod(months = delta)
    return "${shifted.year}-${(shifted.month.ordinal + 1).toString().padStart(2, '0')}"
}

/**
 * Flat date cells (ISO date or null for padding) covering "2026-06" for a
 * Monday-first week grid.
 */
fun monthDays(isoMonth: String): List<String?> {
    val monthStart = parseLocalDate("$isoMonth-01") ?: return emptyList()
    val nextMonth = monthStart + DatePeriod(months = 1)
    // The last day is the day before the first of the next month, for example 29 for February
    // 2028.
    val lastDay = (nextMonth - DatePeriod(days = 1)).day
    // A month that starts on a Wednesday gets two null cells first. No cells are added after the
    // last day.
    val leadingBlanks = monthStart.dayOfWeek.isoDayNumber - 1
    return List(leadingBlanks) { null } +
        (0 until lastDay).map { offset ->
            (monthStart + DatePeriod(days = offset)).toString()
        }
}

/**
 * Relative day plus wall-clock time of a stamped ISO instant, both in the
 * given fixed offset, with Today/Yesterday anchored to [nowEpochMillis].
 */
fun formatDayTime(iso: String?, offsetMinutes: Int, nowEpochMillis: Long): String {
    val startMillis = parseEpochMillis(iso) ?: return ""
    // Both instants become dates in the same offset, so "Today" means the calendar day at that
    // offset.
    val date = formatDateRelative(
        isoDate = formatInstant(startMillis, offsetMinutes),
        relativeTo = formatInstant(nowEpochMillis, offsetMinutes),
    )
    return "$date ${formatTime(iso, offsetMinutes)}"
}

fun formatUntil(iso: String?, nowEpochMillis: Long): String {
    val targetEpochMillis = parseEpochMillis(iso) ?: return ""
    val minutes = (targetEpochMillis - nowEpochMillis) / 60_000
    return when {
        // Targets more than a minute in the past give "". A target up to a minute in the past
        // truncates to 0 minutes and reads "now".
        targetEpochMillis < nowEpochMillis - 60_000 -> ""
        minutes < 1 -> "now"
        minutes < 60 -> "in $minutes min"
        // Up to 47 hours shows whole hours, for example 150 minutes gives "in 2 h". After that it
        // shows days, so 3000 minutes gives "in 2 days".
        minutes < 60 * 48 -> "in ${minutes / 60} h"
        else -> "in ${minutes / (60 * 24)} days"
    }
}

fun formatSince(iso: String?, nowEpochMillis: Long): String {
    val startEpochMillis = parseEpochMillis(iso) ?: return ""
    // There is no guard for the future, so a later start gives a negative count and reads "just
    // now".
    val minutes = (nowEpochMillis - startEpochMillis) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 60 * 48 -> "${minutes / 60} h ago"
        else -> "${minutes / (60 * 24)} days ago"
    }
}

fun formatDuration(minutes: Int): String = when {
    minutes < 60 -> "$minutes min"
    // For example 120 gives "2 h" and 90 gives "1 h 30 min".
    minutes % 60 == 0 -> "${minutes / 60} h"
    else -> "${minutes / 60} h ${minutes % 60} min"
}

/** The calendar window a date range resolves to, anchored at [todayIso]. */
fun dateRangeBounds(range: DateRange, todayIso: String): Pair<String, String> {
    // If today does not parse, the window collapses to todayIso for both ends.
    val today = parseLocalDate(todayIso) ?: return todayIso to todayIso
    val monthStart = LocalDate(today.year, today.month, 1)
    val (start, end) = when (range) {
        DateRange.TODAY -> today to today
        DateRange.YESTERDAY -> (today - DatePeriod(days = 1)).let { it to it }
        // Seven calendar days, today included.
        DateRange.WEEK -> (today - DatePeriod(days = 6)) to today
        DateRange.MONTH -> monthStart to today
        // From the first of the previous month to the day before this month's first.
        DateRange.LAST_MONTH ->
            (monthStart - DatePeriod(months = 1)) to (monthStart - DatePeriod(days = 1))
    }
    return start.toString() to end.toString()
}

/** Splits "page/id"; a missing or blank page becomes "home". */
fun parseRoute(raw: String?): StaffTarget {
    // A limit of 2 keeps later slashes in the id: "class/a/b" gives page "class" and id "a/b".
    val parts = (raw ?: "").split('/', limit = 2)
    val page = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "home"
    return StaffTarget(page, parts.getOrNull(1)?.takeIf { it.isNotBlank() })
}

/** Action label for the page a route opens. */
fun routeTitle(raw: String?): String = when (parseRoute(raw).page) {
    "earnings" -> "See earnings"
    "payments", "payment" -> "Review payment"
    "sale" -> "See the sale"
    "class" -> "Open the class"
    "classes" -> "See classes"
    "checking" -> "Check papers"
    else -> "Open"
}
}
