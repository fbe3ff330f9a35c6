/*
 * Helpers for search results: they map result items to navigation targets, labels and subtitles,
 * build comma-joined type filters, and keep a short recent-search history stored as JSON. They
 * also build calendar month grids and date strings. The date helpers share zero-padded
 * year-month-day keys from monthKey and dateKey. The offset in minutes from tzOffsetMinutes is the
 * kind of value that dateParts and formatIsoDate take to place an instant in a fixed UTC offset.
 * Parsing helpers catch failures and return empty strings or lists.
 */
package search

import com.selvario.common.models.currentTimeMillis
import com.selvario.models.SearchResultItem
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.asTimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal val allTypes = listOf("video", "note", "test", "course", "package")

internal val studyTypes = listOf("video", "note", "test")

private val monthNames = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

/**
 * Three-letter abbreviations, e.g. "January" becomes "Jan", indexed by month number minus one.
 */
private val shortMonthNames = monthNames.map { it.take(3) }

/**
 * Checks run in order: a course or package kind wins first. A locked item then goes to its course,
 * or None when courseId is null. Only unlocked items are mapped by itemType, and unknown itemTypes
 * give None.
 */
internal fun classifyItem(item: SearchResultItem): SearchTarget =
    when {
        item.kind == "course" -> SearchTarget.Course(item.id)
        item.kind == "package" -> SearchTarget.Package(item.id)
        item.locked -> item.courseId?.let(SearchTarget::Course) ?: SearchTarget.None
        else -> when (item.itemType) {
            "video" -> SearchTarget.Video(displayTitle(item, "Video"), item.id)
            "document", "pdf" -> SearchTarget.Pdf(displayTitle(item, "Note"), item.id)
            "quiz" -> SearchTarget.Test(item.id, displayTitle(item, "Quiz"), "MCQ")
            "subjective" -> SearchTarget.Test(item.id, displayTitle(item, "Quiz"), "SUBJECTIVE")
            else -> SearchTarget.None
        }
    }

/**
 * Start of the range as an ISO-8601 UTC instant that many days before nowMillis, or null when
 * range.days is null; 7 days subtracts 604,800,000 ms.
 */
@OptIn(ExperimentalTime::class)
internal fun formatRangeStart(range: DateRange, nowMillis: Long): String? =
    range.days?.let { Instant.fromEpochMilliseconds(nowMillis - it * 24L * 60L * 60L * 1000L).toString() }

/**
 * Unknown kinds are capitalised, e.g. "quiz" becomes "Quiz".
 */
internal fun pluralLabel(kind: String): String = when (kind) {
    "course" -> "Courses"
    "package" -> "Packages"
    "note" -> "Notes"
    "test" -> "Tests"
    "video" -> "Videos"
    else -> kind.replaceFirstChar { it.uppercase() }
}

internal fun singularLabel(kind: String): String = when (kind) {
    "course" -> "Course"
    "package" -> "Package"
    "note" -> "Notes"
    "test" -> "Test"
    "video" -> "Video"
    else -> kind.replaceFirstChar { it.uppercase() }
}

/**
 * Keeps list entries found in this set, in list order, joined by commas. Choosing none or every
 * entry gives null. E.g. {note, video} over studyTypes gives "video,note".
 */
internal fun Set<String>.joinMatchingTypes(list: List<String>): String? {
    val selected = list.filter { it in this }
    return if (selected.isNotEmpty() && selected.size != list.size) selected.joinToString(",") else null
}

/**
 * Collapses whitespace runs to one space and ignores queries shorter than 2 characters. The query
 * then goes first, case-insensitive duplicates are dropped and at most 3 are kept; " a  b "
 * becomes "a b".
 */
internal fun addRecentSearch(list: List<String>, query: String): List<String> {
    val clean = query.trim().replace(Regex("\\s+"), " ")
    if (clean.length < 2) return list
    return (listOf(clean) + list.filterNot { it.equals(clean, ignoreCase = true) }).take(3)
}

private val stringListSerializer = ListSerializer(String.serializer())

internal fun encodeRecentSearches(list: List<String>): String = Json.encodeToString(stringListSerializer, list)

/**
 * Null, blank or malformed JSON all yield an empty list; blank entries are dropped and at most 3
 * are kept.
 */
internal fun decodeRecentSearches(value: String?): List<String> =
    if (value.isNullOrBlank()) emptyList()
    else runCatching { Json.decodeFromString(stringListSerializer, value) }
        .getOrDefault(emptyList())
        .filter { it.isNotBlank() }
        .take(3)

/**
 * Zero-padded keys, e.g. (987, 3) gives "0987-03", and dateKey(987, 3, 7) gives "0987-03-07".
 */
internal fun monthKey(year: Int, month1: Int): String =
    "${year.toString().padStart(4, '0')}-${month1.toString().padStart(2, '0')}"

internal fun dateKey(year: Int, month1: Int, day: Int): String =
    "${monthKey(year, month1)}-${day.toString().padStart(2, '0')}"

// Moves a 1-based month by offset months, carrying over into the year.
internal fun normalizeMonth(year: Int, month1: Int, offset: Int): Pair<Int, Int> {
    // Counts months from year 0, and floorDiv/floorMod keep negative offsets right: (1, 1, -1)
    // gives index 11, which is (0, 12).
    val index = year * 12 + (month1 - 1) + offset
    return Math.floorDiv(index, 12) to Math.floorMod(index, 12) + 1
}

internal fun daysInMonth(year: Int, month1: Int): Int {
    // Taking the first of the next month and stepping back one day gives the last day, so
    // leap-year Februaries yield 29.
    val last = LocalDate(year, month1, 1).plus(1, DateTimeUnit.MONTH)
    return last.minus(1, DateTimeUnit.DAY).day
}

// Weeks start on Sunday; empty cells pad the first and last week.
internal fun buildMonthGrid(year: Int, month1: Int): List<List<MonthCell>> {
    // isoDayNumber runs from 1 (Monday) to 7 (Sunday); % 7 turns Sunday into 0 blanks and Monday
    // into 1.
    val leading = LocalDate(year, month1, 1).dayOfWeek.isoDayNumber % 7
    val cells = List(leading) { MonthCell(null, null) } +
        (1..daysInMonth(year, month1)).map { MonthCell(it, dateKey(year, month1, it)) }
    // Pads to a multiple of 7, and the outer % 7 makes the padding zero when the week is already
    // full: 35 cells add 0, 31 add 4.
    val days = cells + List((7 - cells.size % 7) % 7) { MonthCell(null, null) }
    return days.chunked(7)
}

@OptIn(ExperimentalTime::class)
internal fun tzOffsetMinutes(): Int =
    TimeZone.currentSystemDefault().offsetAt(
        Instant.fromEpochMilliseconds(currentTimeMillis()),
    ).totalSeconds / 60

@OptIn(ExperimentalTime::class)
internal fun dateParts(offset: Int, nowMillis: Long = currentTimeMillis()): Triple<Int, Int, Int> {
    val fixedOffset = kotlinx.datetime.UtcOffset(minutes = offset)
    val dateTime = Instant.fromEpochMilliseconds(nowMillis)
        .toLocalDateTime(fixedOffset.asTimeZone())
    return Triple(dateTime.year, dateTime.month.number, dateTime.day)
}

/**
 * month1 must be 1..12, otherwise the list index throws.
 */
internal fun monthTitle(year: Int, month1: Int): String =
    "${monthNames[month1 - 1]} $year"

@OptIn(ExperimentalTime::class)
internal fun formatIsoDate(iso: String, offset: Int): String = runCatching {
    val fixedOffset = kotlinx.datetime.UtcOffset(minutes = offset)
    val date = Instant.parse(iso).toLocalDateTime(fixedOffset.asTimeZone())
    "${shortMonthNames[date.month.number - 1]} ${date.day}, ${date.year}"
}.getOrDefault("")

/**
 * Expects year-month-day text and reorders it to day, short month, year. Non-integer parts, fewer
 * than three parts or a month outside 1..12 give an empty string.
 */
internal fun parseDateLabel(iso: String): String = runCatching {
    val (year, month, day) = iso.split("-").map(String::toInt)
    "$day ${shortMonthNames[month - 1]} $year"
}.getOrDefault("")

/**
 * Groups the digits of the absolute value in threes from the right by reversing, chunking and
 * reversing back, so 1234567 gives "1,234,567"; the sign is added back afterwards.
 */
internal fun Int.thousands(): String {
    val raw = kotlin.math.abs(this).toString().reversed().chunked(3).joinToString(",").reversed()
    return if (this < 0) "-$raw" else raw
}

/**
 * Only exactly one result with no more is singular. With more, a "+" follows the number, so (1000,
 * true) gives "1,000+ RESULTS", and zero gives "0 RESULTS".
 */
internal fun formatResultCount(total: Int, more: Boolean): String = when {
    total == 1 && !more -> "1 RESULT"
    more -> "${total.thousands()}+ RESULTS"
    else -> "${total.thousands()} RESULTS"
}

/**
 * Zero or negative input gives empty text, and hours show only when nonzero: 3725 gives "1:02:05"
 * and 65 gives "1:05".
 */
internal fun formatDuration(seconds: Int): String {
    if (seconds <= 0) return ""
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}" else "$m:${s.toString().padStart(2, '0')}"
}

/**
 * Joins with " • " the type label, a nonzero video duration, a positive note page count and, for
 * kind "item", a non-blank course title. A 65-second video gives "Video • 1:05".
 */
internal fun buildSubtitle(item: SearchResultItem): String =
    buildList {
        add(singularLabel(item.type))
        if (item.type == "video") formatDuration(item.duration).takeIf(String::isNotEmpty)?.let(::add)
        if (item.type == "note" && item.pageCount > 0) add("${item.pageCount} pages")
        if (item.kind == "item") item.courseTitle?.takeIf(String::isNotBlank)?.let(::add)
    }.joinToString(" • ")

/**
 * Cuts the title to 45 characters; a blank title uses the fallback.
 */
private fun displayTitle(item: SearchResultItem, fallback: String): String =
    item.title.take(45).ifBlank { fallback }
