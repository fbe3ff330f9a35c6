/*
 * Stand-in for the server's content search (`v1/app/search/...`): searches the seeded courses and
 * content, with upload dates and each user's purchases from StubState.
 */
package stubs

import com.selvario.models.SearchCalendar
import com.selvario.models.SearchCalendarDay
import com.selvario.models.SearchDay
import com.selvario.models.SearchPage
import com.selvario.models.SearchRecent
import com.selvario.models.SearchResultItem
import com.selvario.models.SearchSuggestions
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.Instant
import java.time.ZoneOffset

private class Hit(val item: SearchResultItem, val at: Instant)

private fun StubState.catalogue(userId: String): List<Hit> {
    val items = content.map { c ->
        val at = Instant.ofEpochMilli(startedAtMillis - c.uploadedHoursAgo * 3_600_000)
        val course = courses.firstOrNull { it.id == c.courseId }
        val open = c.isFree || isEnrolled(userId, c.courseId)
        Hit(SearchResultItem(
            id = c.id, type = c.type, itemType = c.itemType, title = c.title, courseId = c.courseId,
            courseTitle = course?.title, chapterId = c.chapterId, chapterTitle = c.chapterTitle,
            locked = !open, isFree = c.isFree, createdAt = at.toString(), duration = c.duration, pageCount = c.pageCount,
        ), at)
    }
    val courseHits = courses.map { c ->
        Hit(SearchResultItem(id = c.id, kind = "course", type = "course", title = c.title, courseId = c.id,
            courseTitle = c.title, locked = false, isFree = c.price == 0.0,
            createdAt = Instant.ofEpochMilli(startedAtMillis).toString()), Instant.ofEpochMilli(startedAtMillis))
    }
    return items + courseHits
}

/** The filters every search call shares: types, course and purchased only. */
private fun ApplicationCall.filtered(state: StubState, purchasedDefault: Boolean = false): List<Hit> {
    val types = request.queryParameters["types"]?.split(",")?.toSet()
    val courseId = request.queryParameters["courseId"]
    val purchasedOnly = request.queryParameters["purchasedOnly"]?.toBoolean() ?: purchasedDefault
    return state.catalogue(user.id).filter { hit ->
        (types == null || hit.item.type in types) &&
            (courseId == null || hit.item.courseId == courseId) &&
            (!purchasedOnly || !hit.item.locked)
    }
}

private fun List<Hit>.matching(q: String) = filter { it.item.title.contains(q.trim(), ignoreCase = true) }

private fun localDate(at: Instant, tzOffsetMinutes: Int) =
    at.atOffset(ZoneOffset.ofTotalSeconds(tzOffsetMinutes * 60)).toLocalDate().toString()

fun Route.searchRoutes(state: StubState) {
    route("app/search") {
        get("suggest") {
            val q = call.request.queryParameters["q"].orEmpty()
            val hits = call.filtered(state).matching(q).take(5)
            call.ok(SearchSuggestions.serializer(), SearchSuggestions(suggestions = hits.map { it.item }))
        }
        get {
            val q = call.request.queryParameters["q"].orEmpty()
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val from = call.request.queryParameters["from"]?.let { Instant.parse(it) }
            var hits = call.filtered(state).matching(q).filter { from == null || !it.at.isBefore(from) }
            hits = when (call.request.queryParameters["sort"]) {
                "newest" -> hits.sortedByDescending { it.at }
                "oldest" -> hits.sortedBy { it.at }
                else -> hits.sortedByDescending { it.item.title.startsWith(q.trim(), ignoreCase = true) }
            }
            val size = 20
            val chunk = hits.drop((page - 1) * size).take(size)
            call.ok(SearchPage.serializer(), SearchPage(query = q, total = hits.size, page = page, pageSize = size,
                hasMore = page * size < hits.size, results = chunk.map { it.item }))
        }
        get("recent") {
            val days = call.request.queryParameters["days"]?.toLongOrNull() ?: 4
            val since = Instant.now().minusSeconds(days * 86_400)
            val hits = state.catalogue(call.user.id).filter { it.item.kind == "item" && it.at.isAfter(since) }
                .sortedByDescending { it.at }
            call.ok(SearchRecent.serializer(), SearchRecent(days = days.toInt(), results = hits.map { it.item }))
        }
        get("calendar") {
            val month = call.request.queryParameters["month"].orEmpty()
            val tz = call.request.queryParameters["tzOffsetMinutes"]?.toIntOrNull() ?: 0
            val days = call.filtered(state).filter { it.item.kind == "item" }
                .groupBy { localDate(it.at, tz) }
                .filterKeys { it.startsWith(month) }
                .map { (date, hits) ->
                    SearchCalendarDay(date, hits.size, hits.count { it.item.type == "video" },
                        hits.count { it.item.type == "note" }, hits.count { it.item.type == "test" })
                }.sortedBy { it.date }
            call.ok(SearchCalendar.serializer(), SearchCalendar(month, tz, days))
        }
        get("day") {
            val date = call.request.queryParameters["date"].orEmpty()
            val tz = call.request.queryParameters["tzOffsetMinutes"]?.toIntOrNull() ?: 0
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val hits = call.filtered(state).filter { it.item.kind == "item" && localDate(it.at, tz) == date }
                .sortedByDescending { it.at }
            val size = 30
            call.ok(SearchDay.serializer(), SearchDay(date, hits.size, page, size, page * size < hits.size,
                hits.drop((page - 1) * size).take(size).map { it.item }))
        }
    }
}
