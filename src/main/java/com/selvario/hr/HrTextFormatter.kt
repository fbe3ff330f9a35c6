@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.selvario.hr

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

// Text the HR and calendar screens show the user: dates, months, day labels,
// document and request states, and the screen a link opens.
object HrTextFormatter {
    private val shortMonthNames = listOf("Jan","Feb","Mar","Apr","May","Jun",
        "Jul","Aug","Sep","Oct","Nov","Dec")
    private val longMonthNames = listOf("January","February","March","April","May","June",
        "July","August","September","October","November","December")
    private val shortDayNames = listOf("Sun","Mon","Tue","Wed","Thu","Fri","Sat")
    private val longDayNames = listOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")
    private val nepaliMonths = listOf("Baisakh","Jestha","Ashadh","Shrawan","Bhadra",
        "Ashwin","Kartik","Mangsir","Poush","Magh","Falgun","Chaitra")

    // The Nepali month names in month order: month 1 is Baisakh ... 12 is
    // Chaitra.
    val nepaliMonthNames get() = nepaliMonths

    // Reads a stored date like "2031-06-02". A bad date reads as nothing.
    fun parseDate(value: String?): LocalDate? =
        value?.takeIf { it.length == 10 }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    // Sunday is 0 ... Saturday is 6, the same index as the day names above.
    fun weekdayIndex(isoDate: String): Int =
        parseDate(isoDate)?.let { it.dayOfWeek.isoDayNumber % 7 } ?: 0

    fun addDays(isoDate: String, days: Int): String =
        parseDate(isoDate)?.let { it.plus(DatePeriod(0, 0, days)) }?.toString() ?: isoDate

    fun formatDateWithWeekday(isoDate: String?, withYear: Boolean = false): String {
        val date = parseDate(isoDate) ?: return ""
        val day = shortDayNames[date.dayOfWeek.isoDayNumber % 7]
        val text = "$day, ${date.day} ${shortMonthNames[date.month.ordinal]}"
        return if (withYear) "$text ${date.year}" else text
    }

    fun formatFullDate(isoDate: String?): String {
        val date = parseDate(isoDate) ?: return ""
        val day = longDayNames[date.dayOfWeek.isoDayNumber % 7]
        return "$day, ${date.day} ${longMonthNames[date.month.ordinal]} ${date.year}"
    }

    fun formatShortDate(isoDate: String?): String {
        val date = parseDate(isoDate) ?: return ""
        return "${date.day} ${shortMonthNames[date.month.ordinal]} ${date.year}"
    }

    // "25 May to 30 May", or one day when the range is a single day.
    fun formatDateRange(from: String?, to: String?): String {
        val start = parseDate(from) ?: return ""
        // A missing or unreadable end date makes the range a single day.
        val end = parseDate(to) ?: start
        if (start == end) return formatShortDate(from)
        // The start's year is shown only when the two years differ. For example, "28 Dec 2030 to 3
        // Jan 2031".
        val startText = "${start.day} ${shortMonthNames[start.month.ordinal]}" +
            if (start.year != end.year) " ${start.year}" else ""
        val endText = "${end.day} ${shortMonthNames[end.month.ordinal]} ${end.year}"
        return "$startText to $endText"
    }

    /**
     * Negative indexes wrap too, so -1 gives Saturday.
     */
    fun weekdayInitial(index: Int): String = shortDayNames[((index % 7) + 7) % 7].take(1)
    fun weekdayName(index: Int): String = shortDayNames[((index % 7) + 7) % 7]
    fun dayOfMonth(isoDate: String): String = parseDate(isoDate)?.day?.toString() ?: ""

    // A time window as a line: "All day", or "09:00 to 10:00", or
    // "From 09:00", or "Until 10:00" when only one end is set.
    fun formatTimeRange(startTime: String?, endTime: String?): String {
        val startTimeValue = startTime.orEmpty().trim()
        val endTimeValue = endTime.orEmpty().trim()
        return when {
            startTimeValue.isBlank() && endTimeValue.isBlank() -> "All day"
            endTimeValue.isBlank() -> "From $startTimeValue"
            startTimeValue.isBlank() -> "Until $endTimeValue"
            else -> "$startTimeValue to $endTimeValue"
        }
    }

    // A stored moment as a short line, read in the given time zone, or in the
    // default one when none is given or it cannot be read. A line we cannot
    // read shows nothing rather than a wrong time.
    fun formatDateTime(iso: String?, timeZone: String?): String {
        // A blank time zone or one that cannot be read falls back to the default zone instead of
        // failing.
        val zone = timeZone?.takeIf { it.isNotBlank() }
            ?.let { runCatching { TimeZone.of(it) }.getOrNull() }
            ?: TimeZone.currentSystemDefault()
        val value = iso?.takeIf { it.isNotBlank() } ?: return ""
        val local = runCatching { Instant.parse(value).toLocalDateTime(zone) }.getOrNull()
            ?: return ""
        // This is a 12-hour clock where hour 0 reads 12. For example, 00:05 shows "12:05 am" and
        // 14:30 shows "2:30 pm".
        val hour = local.hour % 12
        val twelveHour = if (hour == 0) 12 else hour
        val minute = local.minute.toString().padStart(2, '0')
        val part = if (local.hour < 12) "am" else "pm"
        return "${local.day} ${shortMonthNames[local.month.ordinal]}, $twelveHour:$minute $part"
    }

    // The day a week starts on, given day indexes (0 = Sunday ... 6 = Saturday):
    // the first day in the set whose previous day is not in it, where the run
    // of those days begins. No days, or all seven, give 0.
    fun firstWorkingDayIndex(offIndexes: List<Int>): Int {
        // Indexes outside 0..6 are dropped and duplicates count once, so the size test below
        // counts distinct days.
        val off = offIndexes.filter { it in 0..6 }.toSet()
        if (off.isEmpty() || off.size == 7) return 0
        for (day in 0..6) {
            // (day + 6) % 7 is the day before, with Sunday wrapping to Saturday. For off days {0,
            // 6}, day 0 is skipped because 6 is off, and 6 is returned.
            if (day in off && (day + 6) % 7 !in off) return day
        }
        return off.min()
    }

    // The first day of the week shown for a date, given the day the week
    // starts on (0 = Sunday ... 6 = Saturday).
    fun startOfWeek(isoDate: String, firstWorkingDay: Int): String {
        val weekday = weekdayIndex(isoDate)
        // Adding 7 keeps the count from going negative. For example, Monday (1) with weeks
        // starting Saturday (6) gives (1 - 6 + 7) % 7 = 2 days back.
        val back = (weekday - firstWorkingDay + 7) % 7
        return addDays(isoDate, -back)
    }

    // One calendar month: its key, its first and last day, its title and a
    // line under the title.
    data class MonthInfo(
        val key: String,
        val from: String,
        val to: String,
        val title: String,
        // The Gregorian span of a Nepali month; empty for a Gregorian one.
        val sub: String = "",
    ) {
        override fun toString(): String = "Month(key=$key, from=$from, to=$to, title=$title, sub=$sub)"
    }

    fun buildMonthInfo(isoDate: String): MonthInfo? {
        val date = parseDate(isoDate) ?: return null
        val first = LocalDate(date.year, date.month, 1)
        val last = first.plus(DatePeriod(0, 1)).minus(DatePeriod(0, 0, 1))
        // The month is padded to two digits, so a June 2031 date gives key "ad:2031-06" and title
        // "June 2031".
        return MonthInfo(
            key = "ad:${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}",
            from = first.toString(),
            to = last.toString(),
            title = "${longMonthNames[date.month.ordinal]} ${date.year}",
        )
    }

    // The Nepali (Bikram Sambat) month a date falls in, spanning the
    // Gregorian days from its first day to its last. The title takes the
    // given month name when there is one, else the built-in one. Nothing when
    // the date cannot be read or converted.
    fun buildNepaliMonth(isoDate: String, months: List<String>): MonthInfo? {
        val date = parseDate(isoDate) ?: return null
        // Any failure while converting gives null instead of throwing.
        return runCatching {
            val bsDate = BsCalendar.toBs(
                date.year, date.month.ordinal + 1, date.day
            )
            val monthDays = BsCalendar.daysInMonth(bsDate.y, bsDate.m)
            val firstDay = BsCalendar.toAd(bsDate.y, bsDate.m, 1)
            val gStart = LocalDate(firstDay.year, firstDay.month, firstDay.day)
            // A 31-day month ends 30 days after its first day.
            val gEnd = gStart.plus(
                DatePeriod(0, 0, monthDays - 1)
            )

            MonthInfo(
                key = "bs:${bsDate.y}-${bsDate.m.toString().padStart(2, '0')}",
                from = gStart.toString(),
                to = gEnd.toString(),
                title = (months.getOrNull(bsDate.m - 1)
                    ?: nepaliMonthNames[bsDate.m - 1]) + " ${bsDate.y}",
                sub = formatDateRange(gStart.toString(), gEnd.toString()),
            )
        }.getOrNull()
    }

    // The month before or after: the month holding the day just before its
    // first day or just after its last one, in the same calendar.
    fun shiftMonth(month: MonthInfo, direction: Int, months: List<String>): MonthInfo? =
        if (month.key.startsWith("bs:")) {
            // With direction -1 or 1, the day just before from or just after to lies in the
            // neighbouring month. Each calendar rebuilds its month from that day.
            buildNepaliMonth(addDays(if (direction < 0) month.from else month.to, direction), months)
        } else {
            buildMonthInfo(addDays(if (direction < 0) month.from else month.to, direction))
        }

    // The month as weeks of seven cells: a date where there is one and an
    // empty cell where there is not.
    fun buildMonthGrid(month: MonthInfo, firstWorkingDay: Int): List<List<String?>> {
        val cells = mutableListOf<String?>()
        // Blank cells before the first day line it up under its weekday column. For example, a
        // month starting on Wednesday (3) in a Monday (1) week gets two blanks.
        val lead = (weekdayIndex(month.from) - firstWorkingDay + 7) % 7
        repeat(lead) { cells.add(null) }
        var day = month.from
        // ISO "yyyy-MM-dd" text sorts in date order, so comparing strings walks the days in order.
        // Each pass adds one day until the day after to.
        while (day <= month.to) {
            cells.add(day)
            day = addDays(day, 1)
        }
        // Blank cells pad the last week to seven. For example, 3 blanks plus 30 days is 33 cells,
        // padded to 35, which is five rows.
        while (cells.size % 7 != 0) cells.add(null)
        return cells.chunked(7)
    }

    // Why a day is a day off, written for the user.
    fun describeDay(day: CalDay): String = when (day.offReason) {
        "holiday" -> {
            val name = day.holiday?.title
            if (!name.isNullOrBlank()) "Holiday: $name" else "Holiday"
        }
        "weekly" -> "Weekly day off"
        else -> if (day.half) "Half day" else ""
    }

    fun entryKindLabel(type: String, optional: Boolean): String = when (type) {
        "holiday" -> if (optional) "Optional holiday" else "Holiday"
        "working_day" -> "Working day"
        "event" -> "Event"
        "exam" -> "Exam"
        else -> ""
    }

    fun eventTypeLabel(type: String): String = when (type) {
        "class" -> "Class"
        "exam" -> "Exam"
        "test" -> "Test"
        "event" -> "Event"
        "break" -> "Break"
        "holiday" -> "Holiday"
        else -> ""
    }

    fun describePlanLine(line: PlanLine, canSeeWho: Boolean): String {
        val who = when {
            line.mine -> "You"
            canSeeWho -> line.who
            else -> ""
        }
        return listOf(
            line.place.takeIf { it.isNotBlank() },
            who.takeIf { it.isNotBlank() },
            line.plan.takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString(" · ")
    }

    // Today in a few short lines: a holiday by its name; else the day's
    // entries and plans by time, two at most and a count of the rest; else
    // the next day with something on it; else why today is off, or that
    // nothing is planned.
    fun describeToday(today: CalToday): List<String> {
        val day = today.day
        // A holiday takes the place of any entries or plans for the day.
        if (day != null && day.offReason == "holiday") return listOf(describeDay(day))
        val lines = day?.let { current ->
            (current.entries.map { it.startTime to it.title } + current.plan.map { it.start to it.title })
                .sortedBy { it.first }
                .map { (time, title) ->
                    listOfNotNull(time.takeIf { it.isNotBlank() }, title).joinToString(" ")
                }
        } ?: emptyList()
        if (lines.isNotEmpty()) {
            // For example, five lines show the first two and "+3 more".
            return lines.take(2) + if (lines.size > 2) listOf("+${lines.size - 2} more") else emptyList()
        }
        val next = today.next
            ?: return listOf(day?.let { describeDay(it) }?.takeIf { it.isNotBlank() } ?: "Nothing planned today")
        val what = next.entries.firstOrNull()?.title
            ?: next.plan.firstOrNull()?.title
            ?: ""
        return listOf("Next: " + formatDateWithWeekday(next.day) + (if (what.isNotBlank()) ", $what" else ""))
    }

    // The short word for an employment type in a line of text.
    fun employmentTypeLabel(employmentType: String): String = when (employmentType) {
        "staff" -> "Staff"
        "teacher" -> "Teacher"
        "contract" -> "On contract"
        "volunteer" -> "Volunteer"
        "intern" -> "Intern"
        "part_time" -> "Part time"
        else -> employmentType.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    fun employmentStatusLabel(status: String): String = when (status) {
        "probation" -> "On probation"
        "confirmed" -> "Confirmed"
        else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    // A stored code as words: "part_time" reads "Part time". Nothing for a
    // missing or blank code.
    fun labelFromCode(code: String?): String =
        code?.takeIf { it.isNotBlank() }
            ?.replace('_', ' ')
            ?.replaceFirstChar { it.uppercase() }
            ?: ""

    // A date in a sentence, with its Nepali form in brackets when asked for
    // and known. A date that cannot be read gives empty text.
    fun formatDateWithLabel(isoDate: String?, isoDateBs: String, showBs: Boolean): String {
        val en = formatShortDate(isoDate)
        // A date that cannot be read drops its Nepali form too.
        if (en.isBlank()) return ""
        return if (showBs && isoDateBs.isNotBlank()) "$en ($isoDateBs)" else en
    }

    // The bank account, named by its last digits when those are known.
    fun describeBankAccount(bank: HrBank): String = when {
        // has is checked first, so last4 does not matter when no account is added.
        !bank.has -> "Not added"
        bank.last4.isBlank() -> "Account saved"
        else -> "Account ${bank.last4}"
    }

    // How many ID numbers are on file for a person, never the numbers
    // themselves.
    fun describeIdCount(ids: HrIds): String = when (ids.have.size) {
        0 -> "None on file"
        1 -> "1 ID number on file"
        else -> "${ids.have.size} ID numbers on file"
    }

    // A file's size for a row in the document list, in KB or MB. Nothing
    // when the size is not known, because "0 KB" reads as a real answer.
    fun formatFileSize(bytes: Long): String = when {
        bytes <= 0 -> ""
        // The kilobyte count rounds up, so 1 byte shows "1 KB" and 1025 bytes shows "2 KB".
        bytes < 1024L * 1024L -> "${(bytes + 1023) / 1024} KB"
        else -> "${bytes * 10 / (1024L * 1024L) / 10.0} MB"
    }

    // A document's validity, as a sentence that needs no further reading.
    fun describeDocumentValidity(document: HrDocument, showBs: Boolean): String {
        val expiry = document.expiresOn ?: return "No expiry day"
        val date = formatDateWithLabel(expiry, document.expiresOnBs, showBs)
        return if (document.state == "expired") "Expired on $date" else "Valid until $date"
    }

    // A document's state in words.
    fun describeDocumentStatus(document: HrDocument): String = when (document.state) {
        "expired" -> "Expired"
        "soon" -> document.daysLeft.let { days ->
            when {
                days == null -> "Expires soon"
                // A zero or negative day count reads as today.
                days <= 0 -> "Expires today"
                days == 1 -> "Expires tomorrow"
                else -> "Expires in $days days"
            }
        }
        "fresh" -> "Valid"
        else -> ""
    }

    fun describeRequestStatus(request: HrRequest): String = when (request.status) {
        "pending" -> {
            // The waiting text comes from named approvers first, then the step label, then "an
            // admin". With none of these it reads just "Waiting".
            val waiting = request.waitingNames.takeIf { it.isNotEmpty() }?.joinToString(", ")
                ?: request.stepLabel.takeIf { it.isNotBlank() }
                ?: if (request.anyAdmin) "an admin" else ""
            if (waiting.isBlank()) "Waiting" else "Waiting: $waiting"
        }
        "approved" -> "Approved"
        "rejected" -> "Not approved"
        "cancelled" -> "Taken back"
        else -> labelFromCode(request.status)
    }

    fun describeRequestAction(action: String): String = when (action) {
        "submit", "submitted" -> "Asked"
        "approve", "approved" -> "Approved"
        "reject", "rejected" -> "Did not approve"
        "escalated" -> "Passed on"
        "applied" -> "The change was made"
        "cancel", "cancelled" -> "Took it back"
        "skipped" -> "Skipped"
        else -> labelFromCode(action)
    }

    fun describeRequestOutcome(request: HrRequest, approved: Boolean): String = if (!approved) {
        // A blank requester name reads "They".
        val who = request.requesterName.ifBlank { "They" }
        "Not approved. $who will be told."
    } else if (request.status == "pending") {
        "Approved. Now ${describeRequestStatus(request).replaceFirstChar { it.lowercase() }}."
    } else if (request.applyError.isNotBlank()) {
        "Approved, but the change could not be made: ${request.applyError}"
    } else {
        "Approved. The change was made."
    }

    // What an answer to a change request says: what was saved, by its label
    // where one is given, and what was sent for approval.
    fun describeChangeAnswer(answer: HrChangeAnswer, labels: Map<String, String>): List<String> {
        val done = answer.changed.takeIf { it.isNotEmpty() }?.let { keys ->
            "Saved: ${keys.joinToString(", ") { labels[it] ?: it }.lowercase()}."
        }
        val sent = answer.request?.let { "Sent for approval. ${describeRequestStatus(it)}." }
        return listOfNotNull(done, sent)
    }

    // A link an API sent along with an item, turned into one of the app's
    // screens and the id to open there. An id that names a thing opens it;
    // one that does not opens the list. A link we cannot place gives nothing.
    fun parseLinkTarget(deepLink: String?, deepLinkId: String?): Pair<String, String?>? {
        val id = deepLinkId.orEmpty()
        // Empty pieces are dropped, so "approval/" opens the list and "approval/42" opens request
        // 42.
        val parts = id.split('/').filter { it.isNotBlank() }
        return when (deepLink) {
            "hr_approval" -> if (id.isBlank()) "approvals" to null else "request" to id
            "hr" -> when (parts.firstOrNull()) {
                "approval" -> if (parts.size > 1) "request" to parts[1] else "approvals" to null
                "documents" -> "documents" to parts.getOrNull(1)
                else -> "profile" to null
            }
            "hr_documents" -> "documents" to deepLinkId
            "calendar" -> if (parts.firstOrNull() == "plan" && parts.size > 1) "plan" to parts[1] else "calendar" to null
            "calendar_plan" -> if (id.isBlank()) "calendar" to null else "plan" to deepLinkId
            else -> null
        }
    }

    // The label of the action a link offers, or nothing when the link opens
    // no screen.
    fun linkActionLabel(deepLink: String?, deepLinkId: String?): String? =
        when (parseLinkTarget(deepLink, deepLinkId)?.first) {
            "request" -> "See the request"
            "approvals" -> "See what waits for you"
            "documents" -> "See my documents"
            "profile" -> "My work profile"
            "plan" -> "See the plan"
            "calendar" -> "Open the calendar"
            else -> null
        }
}
