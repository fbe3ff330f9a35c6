/*
 * Stand-in for the school's Learn API (`v1/app/learn/...`), which can't be had here. Every seeded
 * course gets two chapters of three questions; each user's daily answers, streak, made tests and
 * today's test are kept in memory, so what one call writes the next one reads.
 */
package stubs

import com.selvario.learn.LearnAnswerBody
import com.selvario.learn.LearnAnswerResult
import com.selvario.learn.LearnChapter
import com.selvario.learn.LearnChapterProgress
import com.selvario.learn.LearnChapterRef
import com.selvario.learn.LearnChapters
import com.selvario.learn.LearnCourse
import com.selvario.learn.LearnCourseChapters
import com.selvario.learn.LearnDaily
import com.selvario.learn.LearnDailyAnswer
import com.selvario.learn.LearnDailySummary
import com.selvario.learn.LearnDay
import com.selvario.learn.LearnHistory
import com.selvario.learn.LearnHome
import com.selvario.learn.LearnMade
import com.selvario.learn.LearnMakeBody
import com.selvario.learn.LearnOption
import com.selvario.learn.LearnProgress
import com.selvario.learn.LearnQuestion
import com.selvario.learn.LearnSettings
import com.selvario.learn.LearnSummary
import com.selvario.learn.LearnTest
import com.selvario.learn.LearnTodayTest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.WeakHashMap
import kotlinx.serialization.KSerializer

/** A refused Learn call: answered with [status] and the `{success:false, code, message}` envelope. */
class LearnRefused(val status: HttpStatusCode, val code: String, override val message: String) : Exception(message)

/** The Learn part of the server's state. */
class LearnStub(private val state: StubState) {
    class Question(val courseId: String, val chapter: LearnChapterRef, val question: LearnQuestion)
    class Answer(val questionId: String, val selected: List<String>, val right: Boolean, val day: String)
    class UserLearn {
        val answers = LinkedHashMap<String, Answer>()
        var streak = 0
        var lastDay: String? = null
        /** Made tests, newest first. */
        val made = mutableListOf<LearnMade>()
        val todayTests = HashMap<String, LearnTest>()
    }

    val settings = LearnSettings()
    val chapters: Map<String, List<LearnChapterRef>> = state.courses.associate { c ->
        c.id to (1..2).map { n -> LearnChapterRef("${c.id}-ch$n", "${c.title} chapter $n") }
    }
    val questions: List<Question> = state.courses.flatMap { c ->
        chapters.getValue(c.id).flatMapIndexed { i, ch ->
            (1..3).map { k ->
                val right = "abcd"[(i + k) % 4].toString()
                Question(c.id, ch, LearnQuestion(
                    id = "${ch.id}-q$k", text = "${ch.title}, question $k",
                    options = "abcd".map { LearnOption(it.toString(), "Option ${it.uppercaseChar()}") },
                    correct = listOf(right), explanation = "The answer is ${right.uppercase()}.",
                ))
            }
        }
    }
    private val users = HashMap<String, UserLearn>()
    private var seq = 0

    fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()
    fun question(id: String): LearnQuestion? = questions.firstOrNull { it.question.id == id }?.question
    @Synchronized fun of(userId: String): UserLearn = users.getOrPut(userId) { UserLearn() }

    private fun enrolled(userId: String) = state.courses.filter { state.isEnrolled(userId, it.id) }
    private fun pool(userId: String) = questions.filter { state.isEnrolled(userId, it.courseId) }
    private fun streak(u: UserLearn) =
        if (u.lastDay == today() || u.lastDay == LocalDate.parse(today()).minusDays(1).toString()) u.streak else 0

    private fun dailyQuestions(userId: String): List<LearnQuestion> {
        val pool = pool(userId).map { it.question }
        if (pool.isEmpty()) return emptyList()
        val from = (LocalDate.parse(today()).toEpochDay() % pool.size).toInt()
        return (pool.drop(from) + pool.take(from)).take(settings.dailyCount)
    }

    private fun summary(userId: String): LearnDailySummary {
        val ids = dailyQuestions(userId).map { it.id }
        val today = of(userId).answers.values.filter { it.day == today() && it.questionId in ids }
        return LearnDailySummary(today(), ids.size, today.size, today.count { it.right }, ids.isNotEmpty() && today.size == ids.size)
    }

    @Synchronized fun home(userId: String): LearnHome = LearnHome(
        on = true, settings = settings,
        courses = enrolled(userId).map { LearnCourse(it.id, it.title) },
        daily = summary(userId),
        todayTest = todayTest(userId).test,
        pending = of(userId).made.firstOrNull { it.test.attempts == 0 }?.test,
        streak = streak(of(userId)),
    )

    @Synchronized fun chapters(userId: String, courseIds: List<String>): LearnChapters {
        val ids = courseIds.ifEmpty { enrolled(userId).map { it.id } }
        val answers = of(userId).answers
        return LearnChapters(state.courses.filter { it.id in ids }.map { c ->
            LearnCourseChapters(c.id, c.title, chapters.getValue(c.id).map { ch ->
                val qs = questions.filter { it.chapter.id == ch.id }
                val seen = qs.mapNotNull { answers[it.question.id] }
                LearnChapter(ch.id, ch.title, qs.size, seen.size, if (seen.isEmpty()) null else seen.count { it.right }.toDouble() / qs.size)
            })
        })
    }

    @Synchronized fun daily(userId: String): LearnDaily {
        val u = of(userId)
        val qs = dailyQuestions(userId)
        val answers = qs.mapNotNull { q -> u.answers[q.id]?.takeIf { it.day == today() } }
        val answered = answers.map { it.questionId }.toSet()
        val s = summary(userId)
        return LearnDaily(
            day = today(),
            // The key and explanation go out only once the question is answered.
            questions = qs.map { if (it.id in answered) it else it.copy(correct = null, explanation = null) },
            answers = answers.map { LearnDailyAnswer(it.questionId, it.selected, it.right) },
            right = s.right, done = s.done, streak = streak(u), empty = qs.isEmpty(),
        )
    }

    @Synchronized fun answer(userId: String, body: LearnAnswerBody): LearnAnswerResult {
        val u = of(userId)
        val q = dailyQuestions(userId).firstOrNull { it.id == body.questionId }
            ?: throw LearnRefused(HttpStatusCode.NotFound, "not_found", "That question is not in today's practice")
        if (u.answers[q.id]?.day == today()) throw LearnRefused(HttpStatusCode.Conflict, "already_answered", "Already answered")
        if (body.selected.isEmpty() && body.text.isBlank()) throw LearnRefused(HttpStatusCode.BadRequest, "empty_answer", "Pick an answer")
        val right = body.selected.toSet() == q.correct.orEmpty().toSet()
        u.answers[q.id] = Answer(q.id, body.selected, right, today())
        if (u.lastDay != today()) {
            u.streak = streak(u) + 1
            u.lastDay = today()
        }
        val s = summary(userId)
        return LearnAnswerResult(q.id, right, q.correct.orEmpty(), q.explanation, s.answered, s.total, s.right, s.done, u.streak)
    }

    @Synchronized fun make(userId: String, body: LearnMakeBody): LearnMade {
        body.courseIds.firstOrNull { !state.isEnrolled(userId, it) }?.let {
            throw LearnRefused(HttpStatusCode.Forbidden, "not_enrolled", "You are not enrolled in $it")
        }
        val courseIds = body.courseIds.ifEmpty { enrolled(userId).map { it.id } }
        val chapterIds = body.chapterIds.ifEmpty { courseIds.flatMap { chapters[it].orEmpty() }.map { it.id } }
        val pool = pool(userId).filter { it.courseId in courseIds && it.chapter.id in chapterIds }
        if (pool.isEmpty()) throw LearnRefused(HttpStatusCode.BadRequest, "no_questions", "No questions match this choice")
        val refs = pool.map { it.chapter }.distinct()
        val got = minOf(body.count, settings.maxQuestions, pool.size)
        val test = LearnTest(
            id = "lt-${++seq}", title = refs.joinToString(", ") { it.title },
            kind = if (body.practice) "practice" else "made", totalQuestions = got, totalMarks = got.toDouble(),
            duration = body.durationMins, isPracticeMode = body.practice, createdAt = Instant.now().toString(),
            chapterCount = refs.size,
        )
        return LearnMade(test, refs, body.count, got).also { of(userId).made.add(0, it) }
    }

    @Synchronized fun fresh(userId: String, testId: String): LearnMade {
        val made = of(userId).made
        val i = made.indexOfFirst { it.test.id == testId }
        if (i < 0) throw LearnRefused(HttpStatusCode.NotFound, "not_found", "No such test")
        val m = made[i]
        return m.copy(test = m.test.copy(attempts = m.test.attempts + 1, lastAt = Instant.now().toString())).also { made[i] = it }
    }

    @Synchronized fun history(userId: String, before: String?, limit: Int): LearnHistory {
        val tests = of(userId).made.map { it.test }
        val from = if (before == null) 0 else tests.indexOfFirst { it.id == before }.let { if (it < 0) tests.size else it + 1 }
        return LearnHistory(tests.drop(from).take(limit), from + limit < tests.size)
    }

    @Synchronized fun todayTest(userId: String): LearnTodayTest {
        if (!settings.dailyTest.on) return LearnTodayTest(off = true)
        val pool = pool(userId)
        if (pool.isEmpty()) return LearnTodayTest()
        val test = of(userId).todayTests.getOrPut(today()) {
            val n = minOf(settings.dailyTest.size, pool.size)
            LearnTest(
                id = "today-${today()}", title = "Today's test", kind = "today", totalQuestions = n,
                totalMarks = n.toDouble(), duration = n, createdAt = Instant.now().toString(), day = today(),
                chapterCount = pool.map { it.chapter }.distinct().size,
            )
        }
        return LearnTodayTest(test)
    }

    @Synchronized fun progress(userId: String, courseId: String?): LearnProgress {
        val courses = enrolled(userId)
        val course = if (courseId == null) courses.firstOrNull()
        else courses.firstOrNull { it.id == courseId } ?: throw LearnRefused(HttpStatusCode.NotFound, "not_found", "No such course")
        val all = courses.map { LearnCourse(it.id, it.title) }
        if (course == null) return LearnProgress(courses = all)
        val u = of(userId)
        val qs = questions.filter { it.courseId == course.id }
        val seen = qs.mapNotNull { u.answers[it.question.id] }
        val right = seen.count { it.right }
        val chapterIds = chapters.getValue(course.id).map { it.id }
        return LearnProgress(
            courses = all, course = LearnCourse(course.id, course.title),
            summary = LearnSummary(
                questions = qs.size, seen = seen.size, coverage = seen.size.toDouble() / qs.size,
                mastery = right.toDouble() / qs.size, accuracy = if (seen.isEmpty()) null else right.toDouble() / seen.size,
                practiceTests = u.made.count { m -> m.chapters.any { it.id in chapterIds } }, streak = streak(u),
            ),
            chapters = chapters.getValue(course.id).map { ch ->
                val cq = qs.filter { it.chapter.id == ch.id }
                val cs = cq.mapNotNull { u.answers[it.question.id] }
                LearnChapterProgress(ch.id, ch.title, cq.size, cs.size, cs.count { it.right }.toDouble() / cq.size)
            },
            activity = seen.groupBy { it.day }.map { (day, a) -> LearnDay(day, a.size, a.count { it.right }) }.sortedBy { it.day },
        )
    }
}

private val learnStubs = WeakHashMap<StubState, LearnStub>()

/** This server's Learn state. */
val StubState.learn: LearnStub get() = synchronized(learnStubs) { learnStubs.getOrPut(this) { LearnStub(this) } }

private suspend fun <T> ApplicationCall.learnAnswer(serializer: KSerializer<T>, block: () -> T) =
    try { ok(serializer, block()) } catch (e: LearnRefused) { fail(e.status, e.code, e.message) }

fun Route.learnRoutes(state: StubState) {
    val learn = state.learn
    route("app/learn") {
        get("home") { call.learnAnswer(LearnHome.serializer()) { learn.home(call.user.id) } }
        get("chapters") {
            val ids = call.request.queryParameters["courseIds"]?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            call.learnAnswer(LearnChapters.serializer()) { learn.chapters(call.user.id, ids) }
        }
        post("tests") {
            val body = call.receive<LearnMakeBody>()
            call.learnAnswer(LearnMade.serializer()) { learn.make(call.user.id, body) }
        }
        get("tests") {
            val q = call.request.queryParameters
            call.learnAnswer(LearnHistory.serializer()) { learn.history(call.user.id, q["before"], q["limit"]?.toIntOrNull() ?: 20) }
        }
        post("tests/{id}/fresh") {
            call.learnAnswer(LearnMade.serializer()) { learn.fresh(call.user.id, call.parameters["id"]!!) }
        }
        get("daily") { call.learnAnswer(LearnDaily.serializer()) { learn.daily(call.user.id) } }
        post("daily/answer") {
            val body = call.receive<LearnAnswerBody>()
            call.learnAnswer(LearnAnswerResult.serializer()) { learn.answer(call.user.id, body) }
        }
        get("today-test") { call.learnAnswer(LearnTodayTest.serializer()) { learn.todayTest(call.user.id) } }
        get("progress") {
            call.learnAnswer(LearnProgress.serializer()) { learn.progress(call.user.id, call.request.queryParameters["courseId"]) }
        }
    }
}
