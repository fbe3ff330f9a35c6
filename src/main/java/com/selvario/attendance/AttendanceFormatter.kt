/*
 * AttendanceFormatter turns raw API values (ISO instants, YYYY-MM-DD days, YYYY-MM months, status
 * codes and minute counts) into display text for the attendance screens. Clock and day conversions
 * from instants go through timeZone to pick the wall-clock zone. Date-only helpers go through
 * parseLocalDate, which accepts only exact ten-character dates. Bad input gives an empty string,
 * except that addMonths and addDays hand back their input unchanged and monthRange returns null.
 * Apart from its constant name lists the object holds no state, so its calls can come in any
 * order.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.attendance

import api.ApiResult
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.minus
import kotlin.time.Instant

// Display formatting for the attendance screens. Wall-clock maths uses
// the zone id passed in, falling back to the device zone.
object AttendanceFormatter {
    /**
     * Indexed by month.ordinal, so January is index 0.
     */
    private val MONTHS_SHORT =
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val MONTHS_LONG =
        listOf("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")
    /**
     * Indexed by isoDayNumber - 1; ISO numbers Monday as 1, so index 0 is Mon.
     */
    private val WEEKDAYS_SHORT = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    // The org's wall-clock zone from an IANA id, falling back to the
    // device zone if it does not parse.
    fun timeZone(zone: String?): TimeZone {
        if (!zone.isNullOrBlank()) {
            // A return inside runCatching leaves timeZone at once on success. A throw is
            // swallowed and falls through to the device-zone fallback.
            runCatching { return TimeZone.of(zone) }
        }
        return TimeZone.currentSystemDefault()
    }

    // A calendar date parsed from its YYYY-MM-DD form, or null.
    private fun parseLocalDate(date: String?): LocalDate? {
        // The length check turns away forms such as "2026-6-1" before parsing; a ten-character
        // string that is not a real date still ends as null through runCatching.
        if (date == null || date.length != 10) return null
        return runCatching { LocalDate.parse(date) }.getOrNull()
    }

    // ISO instant to a 12-hour wall-clock time in the org's zone.
    fun formatTime(iso: String?, zone: String?): String {
        if (iso.isNullOrBlank()) return ""
        // An unparsable instant yields an empty string instead of throwing.
        val local = runCatching { Instant.parse(iso).toLocalDateTime(timeZone(zone)) }.getOrNull() ?: return ""
        val hour = local.hour
        val m = local.minute.toString().padStart(2, '0')
        // Hour 0 shows as 12 am, 12 as 12 pm because 12 < 12 is false, and 13 as 1 pm.
        val h = if (hour % 12 == 0) 12 else hour % 12
        return "$h:$m ${if (hour < 12) "am" else "pm"}"
    }

    fun formatTimeSpan(from: String?, to: String?, zone: String?): String {
        val a = formatTime(from, zone)
        val b = formatTime(to, zone)
        // A side that fails to format is dropped, so one good end shows alone without " to ", and
        // two bad ends give "".
        return listOf(a, b).filter { it.isNotBlank() }.joinToString(" to ")
    }

    // ISO instant to a YYYY-MM-DD calendar day in the org's zone.
    fun formatInstant(iso: String?, zone: String?): String {
        if (iso.isNullOrBlank()) return ""
        // The day is taken after moving into the zone, so an instant near midnight UTC can fall on
        // a neighbouring local day.
        return runCatching { Instant.parse(iso).toLocalDateTime(timeZone(zone)).date.toString() }.getOrNull() ?: ""
    }

    fun formatDate(ymd: String?, withYear: Boolean = false): String {
        val d = parseLocalDate(ymd) ?: return ""
        val dow = WEEKDAYS_SHORT[d.dayOfWeek.isoDayNumber - 1]
        val tail = if (withYear) " ${d.year}" else ""
        // "2026-06-01" gives "Mon 1 Jun", or "Mon 1 Jun 2026" with withYear.
        return "$dow ${d.day} ${MONTHS_SHORT[d.month.ordinal]}$tail"
    }

    fun formatDateRange(from: String?, to: String?): String {
        val a = parseLocalDate(from) ?: return ""
        // A missing or bad end falls back to the start and gives a one-day label; 2026-06-03 to
        // 2026-06-05 reads "3 to 5 Jun", and 2026-06-30 to 2026-07-02 reads "30 Jun to 2 Jul".
        val b = parseLocalDate(to) ?: a
        if (a == b) return "${a.day} ${MONTHS_SHORT[a.month.ordinal]}"
        if (a.month == b.month && a.year == b.year) {
            return "${a.day} to ${b.day} ${MONTHS_SHORT[b.month.ordinal]}"
        }
        return "${a.day} ${MONTHS_SHORT[a.month.ordinal]} to ${b.day} ${MONTHS_SHORT[b.month.ordinal]}"
    }

    // "2026-06" to "June 2026".
    fun formatMonthYear(month: String): String {
        // Adding "-01" lets a YYYY-MM pass parseLocalDate's ten-character rule; "2026-6" becomes
        // nine characters and gives "".
        val d = parseLocalDate("$month-01") ?: return ""
        return "${MONTHS_LONG[d.month.ordinal]} ${d.year}"
    }

    // Step a YYYY-MM by whole months.
    fun addMonths(month: String, delta: Int): String {
        val d = parseLocalDate("$month-01") ?: return month
        // A negative delta steps back across years: "2026-01" with -1 gives "2025-12".
        val moved = d.plus(DatePeriod(months = delta))
        return "${moved.year}-${(moved.month.ordinal + 1).toString().padStart(2, '0')}"
    }

    // Step a YYYY-MM-DD by whole days.
    fun addDays(date: String, delta: Int): String {
        val d = parseLocalDate(date) ?: return date
        return d.plus(DatePeriod(days = delta)).toString()
    }

    // First and last day of a YYYY-MM, as YYYY-MM-DD.
    fun monthRange(month: String): Pair<String, String>? {
        val d = parseLocalDate("$month-01") ?: return null
        // One month forward then one day back lands on the true last day, leap years included:
        // "2024-02" gives 2024-02-01 and 2024-02-29.
        val last = d.plus(DatePeriod(months = 1)).minus(
            DatePeriod(days = 1))
        return d.toString() to last.toString()
    }

    fun formatMinutes(total: Int?): String {
        val n = total ?: 0
        // Null, zero and negative totals all give ""; 45 gives "45 m" and 135 gives "2 h 15 m".
        if (n <= 0) return ""
        if (n < 60) return "$n m"
        val h = n / 60
        return "$h h ${(n % 60).toString().padStart(2, '0')} m"
    }

    /**
     * "2 h 15 m" becomes "2h 15m" and "45 m" becomes "45m".
     */
    fun formatMinutesCompact(total: Int?): String =
        formatMinutes(total).replace(" h ", "h ").replace(" m", "m")

    // Whole numbers plain; anything else cut to one decimal.
    fun formatNumber(n: Double): String =
        if (n == n.toLong().toDouble()) n.toLong().toString() else ((n * 10).toLong() / 10.0).toString()

    /**
     * A null shows an en dash; the one decimal is truncated, not rounded, so 87.46 shows "87.4%".
     */
    fun formatPercent(pct: Double?): String =
        if (pct == null) "\u2013" else formatNumber(pct) + "%"

    /**
     * Only exactly 1.0 is singular; 0.5 reads "0.5 days".
     */
    fun formatDays(n: Double): String =
        formatNumber(n) + " " + if (n == 1.0) "day" else "days"

    /**
     * openFallback picks the wording for every status outside the four known ones.
     */
    fun attendanceStatusLabel(status: String, openFallback: Boolean = false): String =
        when (status) {
            "present" -> "Present"
            "late" -> "Late"
            "absent" -> "Absent"
            "excused" -> "Excused"
            else -> if (openFallback) "Class is open" else "Not marked"
        }

    fun liveStatusLabel(status: String, active: Boolean): String =
        when (status) {
            "present" -> "Present"
            "late" -> "Late"
            "absent" -> "Absent"
            "excused" -> "Excused"
            else -> if (active) "Live now" else "Not counted yet"
        }

    /**
     * A required time wins: 20 and 45 give "Stayed 20 of 45 min"; with both at zero the label is
     * empty.
     */
    fun stayedLabel(stayed: Int, required: Int): String = when {
        required > 0 -> "Stayed $stayed of $required min"
        stayed > 0 -> "Stayed $stayed min"
        else -> ""
    }

    /**
     * Null and any unknown code read "No record".
     */
    fun dailyStatusLabel(status: String?): String = when (status) {
        "present" -> "Present"
        "late" -> "Late"
        "half" -> "Half day"
        "absent" -> "Absent"
        "leave" -> "On leave"
        "on_duty" -> "On duty"
        "holiday" -> "Holiday"
        "weekly_off" -> "Weekly off"
        "pending" -> "Not in yet"
        else -> "No record"
    }

    /**
     * Any source other than device or code reads as roll call.
     */
    fun sourceLabel(source: String): String = when (source) {
        "device" -> "Devices"
        "code" -> "Door code"
        else -> "Roll call"
    }

    fun punchLabel(dir: String?): String = when (dir) {
        "in" -> "In"
        "out" -> "Out"
        "break_out" -> "Break"
        "break_in" -> "Back from break"
        else -> "Punch"
    }

    fun requestTypeLabel(type: String): String = when (type) {
        "regularise" -> "Correction"
        "outpass" -> "Out-pass"
        "on_duty" -> "Field work"
        "wfh" -> "Work from home"
        "overtime" -> "Overtime"
        else -> "Request"
    }

    /**
     * Every status other than the three final ones counts as still waiting; a non-blank stage
     * names the step being waited on.
     */
    fun requestStatusLabel(status: String, stage: String?): String = when (status) {
        "approved" -> "Approved"
        "rejected" -> "Not approved"
        "cancelled" -> "Cancelled"
        else -> if (stage.isNullOrBlank()) "Waiting" else "Waiting for $stage"
    }

    fun leaveRequestSummary(r: LeaveRequest): String {
        val part = when {
            // Half tags apply only to one-day requests; the second-half check runs first, so it
            // wins when both parts are set.
            r.from == r.to && r.startPart == "second" -> " (second half)"
            r.from == r.to && r.endPart == "first" -> " (first half)"
            else -> ""
        }
        // Exactly 0.5 reads "Half a day", giving for example "Half a day · 3 Jun (second half)";
        // 1.5 reads "1.5 days".
        val days = if (r.days == 0.5) "Half a day" else formatDays(r.days)
        return "$days \u00b7 " + formatDateRange(r.from, r.to) + part
    }

    /**
     * Punches join as "In 9:05 am · Out 6:00 pm"; an empty list gives "".
     */
    fun attRequestSummary(r: AttRequest, zone: String?): String =
        r.punches.joinToString(" \u00b7 ") { p -> formatPunch(zone, p) }

    fun leaveBalanceLabel(leave: LeaveBalance): String =
        leave.balance?.let { formatNumber(it) + " left" } ?: "Not counted"

    fun markResultMessage(answer: CodeAnswer): String {
        // Blank title or topic is dropped, and if both are blank the target becomes "your class".
        val labels = listOf(answer.title, answer.topic).filter { it.isNotBlank() }
        val target = labels.joinToString(": ").ifBlank { "your class" }
        // already is checked first, so a repeat entry reports the status already held, such as
        // "already marked late"; statuses other than late and absent get the present message.
        return when {
            answer.already ->
                "You are already marked ${attendanceStatusLabel(answer.status).lowercase()} for $target."
            answer.status == "late" ->
                "You are marked late for $target."
            answer.status == "absent" ->
                "You came too late for $target: you are marked absent. Talk to your teacher."
            else -> "You are marked present for $target."
        }
    }

    /**
     * The network and off codes get fixed wording; other failures show the server message when it
     * is non-blank.
     */
    fun errorMessage(failure: ApiResult.Failure): String = when (failure.code) {
        "network" -> "Connect to the internet to enter the code."
        "off" -> "Class attendance is not used at your institute."
        else -> failure.message?.takeIf { it.isNotBlank() } ?: "That did not work. Try again."
    }

    // Keeps only the digits, at most six.
    fun codeDigits(input: String): String = input.filter { it.isDigit() }.take(6)

    /**
     * Midnight UTC of the day in milliseconds, epoch days times 86,400,000; formatEpochDay
     * reverses this by integer division.
     */
    fun toMillis(ymd: String?): Long? =
        parseLocalDate(ymd)?.let { it.toEpochDays().toLong() * 86_400_000L }

    fun formatEpochDay(millis: Long): String =
        LocalDate.fromEpochDays((millis / 86_400_000L).toInt()).toString()

    /**
     * Both hour and minute must parse, and anything after a second colon is ignored: "9:5" gives
     * "9:05 am", "18:30" gives "6:30 pm".
     */
    fun formatClockTime(hhmm: String?): String {
        if (hhmm == null) return ""
        val parts = hhmm.split(':')
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return ""
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: return ""
        val mm = minute.toString().padStart(2, '0')
        val hour = if (h % 12 == 0) 12 else h % 12
        return "$hour:$mm ${if (h < 12) "am" else "pm"}"
    }

    // 24-hour HH:mm.
    fun formatHourMinute(hour: Int, minute: Int): String =
        "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"

    // A six-digit code grouped as 123 456.
    fun formatCode(code: String): String =
        if (code.length == 6) code.take(3) + " " + code.drop(3) else code

    fun shareTitle(): String = "See my attendance"

    /**
     * A punch shows as its label and then its time, for example "In 9:05 am".
     */
    private fun formatPunch(zone: String?, p: ReqPunch): String =
        "${punchLabel(p.dir)} ${formatTime(p.at, zone)}"
}
