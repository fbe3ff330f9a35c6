/*
 * Stand-in for the school's notifications and home feed (`v1/app/notifications...`, `v1/app/home`),
 * which can't be had here. A user's notifications start as one per upload in a course they may open
 * (read once more than a day old); the notice board starts with a welcome notice. Both are kept in
 * memory beside the StubState, so a notification or notice added later is what the next call reads.
 */
package stubs

import api.HomePayload
import api.NotificationItem
import api.NotificationPage
import api.UnreadCount
import com.selvario.models.HomeContent
import com.selvario.models.NoticeData
import com.selvario.models.NoticeResponseWrapper
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** The notifications and notice-board part of the server's state. */
class WidgetsStub(private val state: StubState) {
    private val notifications = HashMap<String, MutableList<NotificationItem>>()
    private var nextId = 1

    /** The school's notice board, newest first; descriptions are HTML. */
    val notices: MutableList<NoticeData> = Collections.synchronizedList(mutableListOf(NoticeData(
        "nt1", "Welcome back", "<p>Classes start on <b>Monday</b>.</p>", Instant.ofEpochMilli(state.startedAtMillis).toString(),
    )))

    /** Services that are down and answer 503: "notifications", "home". */
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The user's notifications, newest first. */
    @Synchronized
    fun notificationsOf(userId: String): List<NotificationItem> = mine(userId).toList()

    private fun mine(userId: String) = notifications.getOrPut(userId) {
        state.content.filter { it.isFree || state.isEnrolled(userId, it.courseId) }.sortedBy { it.uploadedHoursAgo }.map { c ->
            val course = state.courses.firstOrNull { it.id == c.courseId }?.title ?: c.courseId
            NotificationItem("nf-${c.id}", "New ${c.type} in $course", c.title,
                Instant.ofEpochMilli(state.startedAtMillis - c.uploadedHoursAgo * 3_600_000).toString(), c.uploadedHoursAgo > 24)
        }.toMutableList()
    }

    /** Sends the user a notification (as the school's back office would). */
    @Synchronized
    fun notify(userId: String, title: String, message: String): NotificationItem =
        NotificationItem("nf-${nextId++}", title, message, Instant.now().toString()).also { mine(userId).add(0, it) }
}

private val widgetsStubs: MutableMap<StubState, WidgetsStub> = Collections.synchronizedMap(WeakHashMap())

/** The notifications and notice board kept beside this StubState. */
fun StubState.widgets(): WidgetsStub = widgetsStubs.getOrPut(this) { WidgetsStub(this) }

private suspend fun ApplicationCall.isDown(stub: WidgetsStub, service: String): Boolean =
    (service in stub.down).also { if (it) fail(HttpStatusCode.ServiceUnavailable, "unavailable", "Try again later") }

fun Route.widgetsRoutes(state: StubState) {
    val stub = state.widgets()
    route("app/notifications") {
        get {
            if (call.isDown(stub, "notifications")) return@get
            val all = stub.notificationsOf(call.user.id)
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
            val from = call.request.queryParameters["cursor"]?.let { c -> all.indexOfFirst { it.id == c } + 1 } ?: 0
            val page = all.drop(from).take(limit)
            call.ok(NotificationPage.serializer(), NotificationPage(page, page.lastOrNull()?.id?.takeIf { from + limit < all.size }))
        }
        get("unread-count") {
            if (call.isDown(stub, "notifications")) return@get
            call.ok(UnreadCount.serializer(), UnreadCount(stub.notificationsOf(call.user.id).count { !it.isRead }))
        }
    }
    get("app/home") {
        if (call.isDown(stub, "home")) return@get
        val board = NoticeResponseWrapper(synchronized(stub.notices) { stub.notices.toList() })
        call.ok(HomePayload.serializer(), HomePayload(listOf(HomeContent(id = "notices", type = "notice", noticeWrapper = listOf(board)))))
    }
}
