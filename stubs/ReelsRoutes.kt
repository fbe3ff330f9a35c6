/*
 * Stand-in for the school API's reels, app-shell and my-results endpoints, which can't be had here.
 * State is in memory, per server: a small reel catalogue built at start (ten reels, a quiz, a
 * notice and a course offer made from the seeded courses), seeded comments and test attempts, and
 * what each user does to them: likes and saves counted per user, views, shares, hidden reels, card
 * taps, comments and replies, and quiz answers graded against the reel's question.
 */
package stubs

import com.selvario.reels.AppLink
import com.selvario.reels.AppShell
import com.selvario.reels.MyResults
import com.selvario.reels.Reel
import com.selvario.reels.ReelAnswerBody
import com.selvario.reels.ReelAnswerResult
import com.selvario.reels.ReelCardBody
import com.selvario.reels.ReelComment
import com.selvario.reels.ReelCommentAdded
import com.selvario.reels.ReelComments
import com.selvario.reels.ReelDone
import com.selvario.reels.ReelFeed
import com.selvario.reels.ReelFeedItem
import com.selvario.reels.ReelItems
import com.selvario.reels.ReelMarked
import com.selvario.reels.ReelNotice
import com.selvario.reels.ReelOnBody
import com.selvario.reels.ReelOption
import com.selvario.reels.ReelOutcome
import com.selvario.reels.ReelPrice
import com.selvario.reels.ReelQuestion
import com.selvario.reels.ReelSeenBody
import com.selvario.reels.ReelSellCard
import com.selvario.reels.ReelSwitches
import com.selvario.reels.ReelTextBody
import com.selvario.reels.ReelVideo
import com.selvario.reels.ResultAttempt
import com.selvario.reels.ResultSummary
import com.selvario.reels.ResultTrendPoint
import com.selvario.reels.ShellButton
import com.selvario.reels.ShellTopBar
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.Instant

private const val BASE_SECONDS = 1_780_000_000L

class StubReel(val id: String, val caption: String, val tags: List<String>) {
    val likedBy = mutableSetOf<String>()
    val savedBy = mutableSetOf<String>()
    var shares = 0
    var views = 0
}

class StubComment(
    val id: String, val reelId: String, val authorId: String, val text: String, val at: String,
    val parentId: String?, val to: String?,
) {
    val likedBy = mutableSetOf<String>()
}

class StubQuiz(val reelId: String, val question: ReelQuestion, val correct: List<String>, val explanation: String)

data class StubSeen(var ms: Long, var done: Boolean)

data class StubAnswer(val userId: String, val questionId: String, val selected: List<String>, val right: Boolean)

/** Everything the reels routes hold; callers lock on it. */
class ReelsState(val state: StubState) {
    private var clock = 0L
    private var ids = 0
    val reels = (1..10).map { StubReel("r$it", "Lesson clip $it", listOf("clip", "part-$it")) }
    val quiz = StubQuiz(
        "rq1",
        ReelQuestion("q1", "mcq_single", "Which is a noble gas?", null,
            listOf(ReelOption("a", "Oxygen"), ReelOption("b", "Neon"), ReelOption("c", "Nitrogen"))),
        listOf("b"), "Neon has a full outer shell.",
    )
    val comments = mutableListOf<StubComment>()
    val hidden = mutableMapOf<String, MutableSet<String>>()
    val seen = mutableMapOf<String, MutableMap<String, StubSeen>>()
    val savedOrder = mutableMapOf<String, MutableList<String>>()
    val taps = mutableMapOf<String, Int>()
    val answers = mutableListOf<StubAnswer>()
    val attempts = mutableMapOf<String, List<ResultAttempt>>()

    init {
        // Twelve comments on r1 from another student and the teacher; the oldest has two replies.
        repeat(12) { i -> addComment("r1", if (i % 2 == 0) "s2" else "t1", "Comment ${i + 1}", null) }
        val first = comments.first()
        addComment("r1", "t1", "Reply one", first.id)
        addComment("r1", "s2", "Reply two", first.id)
    }

    fun nextAt(): String = Instant.ofEpochSecond(BASE_SECONDS + ++clock).toString()

    fun reel(id: String) = reels.firstOrNull { it.id == id }

    fun addComment(reelId: String, authorId: String, text: String, parentId: String?): StubComment {
        val parent = parentId?.let { id -> comments.firstOrNull { it.id == id } }
        // A reply to a reply joins the top-level thread and names whom it answers.
        val root = parent?.parentId ?: parent?.id
        val to = if (parent?.parentId != null) state.user(parent.authorId)?.name else null
        return StubComment("cm${++ids}", reelId, authorId, text, nextAt(), root, to).also { comments += it }
    }

    fun render(r: StubReel, userId: String) = Reel(
        id = r.id, caption = r.caption, tags = r.tags,
        video = ReelVideo("https://media.example.invalid/${r.id}.mp4", duration = 30.0, width = 720, height = 1280),
        likes = r.likedBy.size, comments = comments.count { it.reelId == r.id }, shares = r.shares,
        saves = r.savedBy.size, views = r.views, liked = userId in r.likedBy, saved = userId in r.savedBy,
        publishedAt = Instant.ofEpochSecond(BASE_SECONDS - 86_400).toString(),
    )

    fun render(c: StubComment, userId: String): ReelComment {
        val author = state.user(c.authorId)
        return ReelComment(
            id = c.id, name = author?.name ?: "", office = author?.role != "student", text = c.text, at = c.at,
            mine = c.authorId == userId, parentId = c.parentId, to = c.to, likes = c.likedBy.size,
            liked = userId in c.likedBy, replies = comments.count { it.parentId == c.id },
            officeLiked = c.likedBy.any { state.user(it)?.role != "student" },
        )
    }

    fun reelItem(r: StubReel, userId: String, keyPrefix: String = "reel") =
        ReelFeedItem(type = "reel", key = "$keyPrefix:${r.id}", reelId = r.id, reel = render(r, userId))

    /** The feed for one pass: a first pass leaves out reels watched to the end; a repeat pass has only reels seen before. */
    fun feed(userId: String, again: Boolean): List<ReelFeedItem> {
        val gone = hidden[userId].orEmpty()
        val mine = seen[userId].orEmpty()
        val items = mutableListOf<ReelFeedItem>()
        reels.forEachIndexed { i, r ->
            val show = r.id !in gone && if (again) r.id in mine else mine[r.id]?.done != true
            if (show) items += reelItem(r, userId)
            if (again) return@forEachIndexed
            when (i) {
                2 -> items += ReelFeedItem(type = "question", key = "question:${quiz.question.id}", reelId = quiz.reelId, question = quiz.question)
                5 -> items += ReelFeedItem(type = "notice", key = "notice:n1", reelId = "n1",
                    notice = ReelNotice("Term exams", "Term exams start next week.", button = "Calendar", link = AppLink("CALENDAR")))
                7 -> items += ReelFeedItem(type = "offer", key = "offer:o1", reelId = "o1", cards = state.courses.map { c ->
                    ReelSellCard("course", c.id, c.title, price = ReelPrice(c.price, c.price, c.price == 0.0), owned = state.isEnrolled(userId, c.id))
                })
            }
        }
        return items
    }

    fun attemptsOf(userId: String): List<ResultAttempt> = attempts.getOrPut(userId) {
        if (state.user(userId)?.role != "student") return@getOrPut emptyList()
        // Thirty-five finished attempts, newest first, one a day.
        (0 until 35).map { i ->
            val pct = ((i * 37 + userId.hashCode().mod(20)) % 100).toDouble()
            ResultAttempt(
                attemptId = "at-$userId-$i", testId = "test${i % 5}", title = "Weekly test ${i % 5 + 1}", status = "completed",
                resultAt = Instant.ofEpochSecond(BASE_SECONDS - i * 86_400L).toString(), percentage = pct,
                marks = pct / 5, totalMarks = 20.0, questions = 20, passed = pct >= 40, seconds = 600,
                at = Instant.ofEpochSecond(BASE_SECONDS - i * 86_400L).toString(),
            )
        }
    }
}

private val reelsStates = java.util.WeakHashMap<StubState, ReelsState>()

/** The reels state kept beside this server's [StubState]. */
val StubState.reels: ReelsState get() = synchronized(reelsStates) { reelsStates.getOrPut(this) { ReelsState(this) } }

private fun summaryOf(list: List<ResultAttempt>): ResultSummary {
    val scored = list.mapNotNull { it.percentage }
    return ResultSummary(
        attempts = list.size, tests = list.map { it.testId }.distinct().size, counted = scored.size,
        avgPercentage = scored.takeIf { it.isNotEmpty() }?.average(), bestPercentage = scored.maxOrNull(),
        passed = list.count { it.passed == true }, failed = list.count { it.passed == false },
        seconds = list.sumOf { it.seconds ?: 0 }, thisWeek = list.take(7).size,
        trend = list.take(5).map { ResultTrendPoint(it.at, it.percentage ?: 0.0) },
    )
}

private val homeButtons = listOf(
    "search-bar" to ShellButton("search", "Search", "search", AppLink("SEARCH")),
    "learn-practice" to ShellButton("practice", "Practice", "school", AppLink("LEARN")),
    "learn-daily" to ShellButton("daily", "Daily", "today", AppLink("LEARN_DAILY")),
    "calendar-link" to ShellButton("calendar", "Calendar", "event", AppLink("CALENDAR")),
)

fun Route.reelsRoutes(stub: StubState) {
    val s = stub.reels

    get("app/shell") {
        val features = call.request.headers["X-Home-Features"].orEmpty().split(',').map { it.trim() }.toSet()
        val student = call.user.role == "student"
        // Learn buttons are for students only.
        val nav = homeButtons.filter { (feature, b) -> feature in features && (student || b.id !in setOf("practice", "daily")) }.map { it.second }
        call.ok(AppShell.serializer(), AppShell(custom = true, nav = nav, topBar = ShellTopBar(on = true, subtitle = call.user.role)))
    }

    get("student/tests/my/analytics") {
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 30
        val before = call.request.queryParameters["before"]
        val all = synchronized(s) { s.attemptsOf(call.user.id) }
        val older = all.filter { before == null || it.at < before }
        val page = older.take(limit)
        call.ok(MyResults.serializer(), MyResults(summaryOf(all), page, older.size > page.size, page.lastOrNull()?.at))
    }

    route("app/reels") {
        get("config") {
            val userId = call.user.id
            val ads = stub.courses.any { !stub.isEnrolled(userId, it.id) }
            call.ok(ReelSwitches.serializer(), ReelSwitches(on = true, learn = call.user.role == "student", ads = ads, comments = true))
        }

        get("feed") {
            val q = call.request.queryParameters
            val limit = q["limit"]?.toIntOrNull() ?: 8
            val offset = q["cursor"]?.toIntOrNull() ?: 0
            val start = q["start"]
            var items = synchronized(s) { s.feed(call.user.id, again = q["again"] == "1") }
            if (start != null && offset == 0) {
                items = items.sortedBy { if (it.reelId == start || it.key == start) 0 else 1 }
            }
            val page = items.drop(offset).take(limit)
            val hasMore = offset + page.size < items.size
            call.ok(ReelFeed.serializer(), ReelFeed(page, if (hasMore) (offset + page.size).toString() else null, hasMore))
        }

        get("saved") {
            val before = call.request.queryParameters["before"]
            val userId = call.user.id
            val body = synchronized(s) {
                val order = s.savedOrder[userId].orEmpty().reversed()
                val rest = if (before == null) order else order.dropWhile { it != before }.drop(1)
                val page = rest.take(10)
                ReelItems(page.mapNotNull { s.reel(it) }.map { s.reelItem(it, userId, "saved") }, rest.size > page.size, page.lastOrNull())
            }
            call.ok(ReelItems.serializer(), body)
        }

        post("seen") {
            val body = call.receive<ReelSeenBody>()
            val userId = call.user.id
            synchronized(s) {
                body.items.forEach { item ->
                    s.reel(item.id)?.let { it.views++ }
                    val entry = s.seen.getOrPut(userId) { mutableMapOf() }.getOrPut(item.id) { StubSeen(0, false) }
                    entry.ms += item.ms
                    entry.done = entry.done || item.done
                }
            }
            call.ok(ReelDone.serializer(), ReelDone(done = true, counted = body.items.size))
        }

        post("answer") {
            val body = call.receive<ReelAnswerBody>()
            if (body.questionId != s.quiz.question.id || body.reelId != s.quiz.reelId) {
                return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such question")
            }
            val right = body.selected.toSet() == s.quiz.correct.toSet()
            synchronized(s) { s.answers += StubAnswer(call.user.id, body.questionId, body.selected, right) }
            val outcome = if (right) ReelOutcome(message = "Well done") else ReelOutcome(message = "Not quite. Try the next one.")
            call.ok(ReelAnswerResult.serializer(), ReelAnswerResult(right, s.quiz.correct, s.quiz.explanation, null, outcome))
        }

        route("comments/{commentId}") {
            get("replies") {
                val id = call.parameters["commentId"]!!
                val after = call.request.queryParameters["after"]
                val userId = call.user.id
                val body = synchronized(s) {
                    val all = s.comments.filter { it.parentId == id && (after == null || it.at > after) }.sortedBy { it.at }
                    val page = all.take(10)
                    ReelComments(page.map { s.render(it, userId) }, all.size > page.size, page.lastOrNull()?.at)
                }
                call.ok(ReelComments.serializer(), body)
            }
            put("like") {
                val on = call.receive<ReelOnBody>().on
                val id = call.parameters["commentId"]!!
                val userId = call.user.id
                val marked = synchronized(s) {
                    s.comments.firstOrNull { it.id == id }?.let { c ->
                        if (on) c.likedBy += userId else c.likedBy -= userId
                        ReelMarked(liked = on, count = c.likedBy.size)
                    }
                } ?: return@put call.fail(HttpStatusCode.NotFound, "not_found", "No such comment")
                call.ok(ReelMarked.serializer(), marked)
            }
            delete {
                val id = call.parameters["commentId"]!!
                val user = call.user
                val target = synchronized(s) { s.comments.firstOrNull { it.id == id } }
                    ?: return@delete call.fail(HttpStatusCode.NotFound, "not_found", "No such comment")
                if (target.authorId != user.id && user.role != "admin") {
                    return@delete call.fail(HttpStatusCode.Forbidden, "forbidden", "You can only delete your own comments")
                }
                // A top-level comment goes with its replies.
                val gone = synchronized(s) {
                    val before = s.comments.size
                    s.comments.removeAll { it.id == id || it.parentId == id }
                    before - s.comments.size
                }
                call.ok(ReelDone.serializer(), ReelDone(done = true, removed = true, gone = gone))
            }
        }

        route("{id}") {
            post("like") {
                val on = call.receive<ReelOnBody>().on
                val userId = call.user.id
                val marked = synchronized(s) {
                    s.reel(call.parameters["id"]!!)?.let { r ->
                        if (on) r.likedBy += userId else r.likedBy -= userId
                        ReelMarked(liked = on, count = r.likedBy.size)
                    }
                } ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such reel")
                call.ok(ReelMarked.serializer(), marked)
            }
            post("save") {
                val on = call.receive<ReelOnBody>().on
                val userId = call.user.id
                val marked = synchronized(s) {
                    s.reel(call.parameters["id"]!!)?.let { r ->
                        val order = s.savedOrder.getOrPut(userId) { mutableListOf() }
                        order -= r.id
                        if (on) { r.savedBy += userId; order += r.id } else r.savedBy -= userId
                        ReelMarked(saved = on, count = r.savedBy.size)
                    }
                } ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such reel")
                call.ok(ReelMarked.serializer(), marked)
            }
            post("share") {
                val shares = synchronized(s) { s.reel(call.parameters["id"]!!)?.let { ++it.shares } }
                    ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such reel")
                call.ok(ReelDone.serializer(), ReelDone(done = true, counted = shares))
            }
            put("not-interested") {
                val on = call.receive<ReelOnBody>().on
                val id = call.parameters["id"]!!
                synchronized(s) { s.hidden.getOrPut(call.user.id) { mutableSetOf() }.let { if (on) it += id else it -= id } }
                call.ok(ReelDone.serializer(), ReelDone(done = true, removed = on))
            }
            post("card-tap") {
                val body = call.receive<ReelCardBody>()
                val key = "${call.parameters["id"]}/${body.kind}/${body.id}"
                val count = synchronized(s) { s.taps.merge(key, 1) { a, b -> a + b }!! }
                call.ok(ReelDone.serializer(), ReelDone(done = true, counted = count))
            }
            get("comments") {
                val reelId = call.parameters["id"]!!
                val before = call.request.queryParameters["before"]
                val first = call.request.queryParameters["first"]
                val userId = call.user.id
                val body = synchronized(s) {
                    var all = s.comments.filter { it.reelId == reelId && it.parentId == null && (before == null || it.at < before) }
                        .sortedByDescending { it.at }
                    // The comment asked for (or the thread holding it) leads the first page.
                    val lead = s.comments.firstOrNull { it.id == first }?.let { it.parentId ?: it.id }
                    if (before == null && lead != null) all = all.sortedBy { if (it.id == lead) 0 else 1 }
                    val page = all.take(10)
                    ReelComments(page.map { s.render(it, userId) }, all.size > page.size, page.lastOrNull()?.at)
                }
                call.ok(ReelComments.serializer(), body)
            }
            post("comments") {
                val body = call.receive<ReelTextBody>()
                val reelId = call.parameters["id"]!!
                if (body.text.isBlank()) return@post call.fail(HttpStatusCode.BadRequest, "empty", "Write something first")
                val userId = call.user.id
                val added = synchronized(s) {
                    if (s.reel(reelId) == null) null
                    else s.render(s.addComment(reelId, userId, body.text.trim(), body.parentId), userId)
                } ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such reel")
                call.ok(ReelCommentAdded.serializer(), ReelCommentAdded(added))
            }
        }
    }
}
