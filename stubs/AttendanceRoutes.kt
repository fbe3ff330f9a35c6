/*
 * Stand-in for the school server's attendance API (`v1/app/attendance/...`), which can't be had
 * here. Class sessions, marks, door codes, leave and correction requests live in memory beside
 * StubState; every answer is computed from them and from the request, in the app's own models.
 * Students check in to classes of the courses they are enrolled in; instructors teach and are
 * staff; the admin is staff and manages everyone else's leave and corrections.
 */
package stubs

import com.selvario.attendance.*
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
import kotlin.random.Random
import kotlinx.serialization.KSerializer

class StubMark(val status: String, val at: String, val src: String, val by: String, val note: String)

class StubSession(
    val id: String, val refId: String, val title: String, val topic: String, val day: String,
    val start: String, val end: String, val room: String, val teacher: StubUser, val mode: String,
    val code: String, val roster: MutableSet<String>,
) {
    var status = "open"
    var closedAt: String? = null
    val marks = mutableMapOf<String, StubMark>()
}

/** A refusal the routes answer with its status, code and message. */
class StubRefusal(val status: HttpStatusCode, val code: String, override val message: String) : Exception(message)

/** The attendance state of one stub server. */
class AttendanceBook(private val state: StubState) {
    /** The institute has switched attendance off: status answers 403. */
    @Volatile var off = false
    val sessions = linkedMapOf<String, StubSession>()
    val leaves = linkedMapOf<String, LeaveRequest>()
    val requests = linkedMapOf<String, AttRequest>()
    val leaveTypes = listOf(
        LeaveType(id = "casual", name = "Casual leave", code = "CL", maxDays = 12.0),
        LeaveType(id = "sick", name = "Sick leave", code = "SL", maxDays = 8.0),
    )
    private var next = 0

    private fun newId(prefix: String) = "$prefix${++next}"
    private fun now() = Instant.now().toString()
    fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
    private fun person(u: StubUser) = AttPerson(u.id, u.name, u.id.uppercase())
    private fun isManager(u: StubUser) = u.role == "admin"
    private fun isStaff(u: StubUser) = u.role == "instructor" || u.role == "admin"
    private fun refuse(status: HttpStatusCode, code: String, message: String): Nothing = throw StubRefusal(status, code, message)

    fun status(u: StubUser): AttStatus {
        if (off) refuse(HttpStatusCode.Forbidden, "off", "Attendance is not used at this institute.")
        return AttStatus(on = true, can = AttCan(
            student = u.role == "student", staff = isStaff(u), team = isManager(u),
            teacher = u.role == "instructor", teach = u.role == "instructor", office = isManager(u), classes = isStaff(u),
        ))
    }

    // ── Classes ──

    private fun counts(s: StubSession) = s.roster.map { s.marks[it]?.status ?: "none" }.let { st ->
        ClassCounts(st.count { it == "present" }, st.count { it == "late" }, st.count { it == "absent" }, st.count { it == "excused" }, st.count { it == "none" })
    }

    fun session(u: StubUser, id: String, withDoor: Boolean = true): ClassSession {
        val s = sessions[id] ?: refuse(HttpStatusCode.NotFound, "not_found", "No such class.")
        val open = s.status == "open"
        return ClassSession(
            id = s.id, refId = s.refId, title = s.title, topic = s.topic, day = s.day, tz = "UTC",
            startsAt = s.start.takeIf { it.isNotBlank() }?.let { "${s.day}T$it:00Z" },
            endsAt = s.end.takeIf { it.isNotBlank() }?.let { "${s.day}T$it:00Z" },
            room = s.room, teacherId = s.teacher.id, teacherName = s.teacher.name, mode = s.mode, status = s.status,
            expected = s.roster.size, counts = counts(s), closedAt = s.closedAt,
            canMark = open && (s.teacher.id == u.id || isManager(u)),
            door = if (withDoor && open && s.mode == "code") DoorCode(s.code, qr = "att:${s.id}:${s.code}") else null,
        )
    }

    private fun teachable(u: StubUser, id: String): StubSession {
        val s = sessions[id] ?: refuse(HttpStatusCode.NotFound, "not_found", "No such class.")
        if (s.teacher.id != u.id && !isManager(u)) refuse(HttpStatusCode.Forbidden, "not_yours", "This is not your class.")
        return s
    }

    private fun enrolledIn(courseId: String) = state.users.filter { state.isEnrolled(it.id, courseId) }.map { it.id }

    fun sessions(u: StubUser, day: String?, limit: Int): ClassList {
        val d = day ?: today().toString()
        val rows = sessions.values.filter { it.day == d && (it.teacher.id == u.id || isManager(u)) }
        return ClassList(d, d, rows.take(limit).map { session(u, it.id, withDoor = false) }, rows.size)
    }

    fun create(u: StubUser, input: NewClass): ClassSession {
        val course = state.courses.firstOrNull { it.id == input.refId }
            ?: refuse(HttpStatusCode.BadRequest, "bad_batch", "Pick a batch for the class.")
        val s = StubSession(
            newId("cs"), course.id, course.title, input.topic, input.day.ifBlank { today().toString() }, input.start, input.end,
            input.room, u, input.mode, Random.nextInt(0, 1_000_000).toString().padStart(6, '0'), enrolledIn(course.id).toMutableSet(),
        )
        sessions[s.id] = s
        return session(u, s.id)
    }

    fun roll(u: StubUser, id: String, page: Int, limit: Int): RollPage {
        val s = teachable(u, id)
        val rows = s.roster.sorted().map { sid ->
            val m = s.marks[sid]
            RollRow(sid, state.user(sid)?.name.orEmpty(), m?.status ?: "none", m?.at, m?.src, m?.by.orEmpty(), m?.note.orEmpty())
        }
        return RollPage(rows.drop((page - 1) * limit).take(limit), rows.size, page, limit)
    }

    fun mark(u: StubUser, id: String, body: MarkBody): MarkAnswer {
        val s = teachable(u, id)
        if (s.status != "open") refuse(HttpStatusCode.Conflict, "closed", "This class is closed.")
        // An empty mark list resets the whole roll.
        if (body.marks.isEmpty()) return MarkAnswer(s.marks.size.also { s.marks.clear() }, counts(s))
        body.marks.filter { it.studentId in s.roster }.forEach {
            if (it.status == "none") s.marks.remove(it.studentId)
            else s.marks[it.studentId] = StubMark(it.status, now(), "roll", u.id, it.note)
        }
        return MarkAnswer(body.marks.size, counts(s))
    }

    fun refresh(u: StubUser, id: String): RefreshAnswer {
        val s = teachable(u, id)
        val added = enrolledIn(s.refId).count { s.roster.add(it) }
        return RefreshAnswer(added, s.roster.size, counts(s))
    }

    fun close(u: StubUser, id: String): ClassSession {
        val s = teachable(u, id)
        if (s.status == "open") { s.status = "closed"; s.closedAt = now() }
        return session(u, id)
    }

    fun checkIn(u: StubUser, code: String): CodeAnswer {
        val s = sessions.values.firstOrNull { it.status == "open" && it.mode == "code" && it.code == code && u.id in it.roster }
            ?: refuse(HttpStatusCode.BadRequest, "bad_code", "That code does not match an open class of yours.")
        val had = s.marks[u.id]
        if (had == null) s.marks[u.id] = StubMark("present", now(), "code", u.id, "")
        return CodeAnswer(s.id, s.title, s.topic, had?.status ?: "present", already = had != null)
    }

    fun mine(u: StubUser, from: String?, to: String?): MyClasses {
        val own = sessions.values.filter { u.id in it.roster && (from == null || it.day >= from) && (to == null || it.day <= to) }
        val classes = own.map { s ->
            val m = s.marks[u.id]
            MyClass(s.id, refId = s.refId, title = s.title, topic = s.topic, day = s.day, tz = "UTC", room = s.room,
                mode = s.mode, closed = s.status != "open", status = m?.status ?: "none", at = m?.at, note = m?.note.orEmpty())
        }
        fun tally(list: List<MyClass>) = list.map { it.status }.let { st ->
            val attended = st.count { it == "present" || it == "late" }
            ClassTally(st.count { it == "present" }, st.count { it == "late" }, st.count { it == "absent" }, st.count { it == "excused" },
                st.count { it == "none" }, list.size, list.count { it.closed }, if (list.isEmpty()) null else attended * 100.0 / list.size)
        }
        val batches = classes.groupBy { it.refId }.map { (ref, list) ->
            val t = tally(list)
            BatchTally("course", ref, list.first().title, t.present, t.late, t.absent, t.excused, t.none, t.total, t.held, t.percent)
        }
        return MyClasses(person(u), from.orEmpty(), to.orEmpty(), tally(classes), batches, classes, tz = "UTC")
    }

    fun batches(q: String?) = BatchList(state.courses
        .filter { q.isNullOrBlank() || it.id == q || it.title.contains(q, ignoreCase = true) }
        .map { Batch("course", it.id, it.title) })

    // ── Staff days ──

    private fun punchesOn(u: StubUser, day: String) = requests.values
        .filter { it.employeeId == u.id && it.status == "approved" && it.day == day }
        .flatMap { r -> r.punches.map { AttPunch(it.at, it.dir, "request") } }

    private fun leaveOn(u: StubUser, day: String) = leaves.values.filter { it.employeeId == u.id && it.status == "approved" && day in it.from..it.to }

    private fun day(u: StubUser, day: String): AttDay {
        val punches = punchesOn(u, day)
        val leave = leaveOn(u, day)
        val status = when {
            leave.isNotEmpty() -> "leave"
            punches.isNotEmpty() -> "present"
            day == today().toString() -> "pending"
            else -> null
        }
        return AttDay(day, status, punches.firstOrNull { it.dir == "in" }?.at, punches.lastOrNull { it.dir == "out" }?.at,
            marks = punches.mapNotNull { it.at }, leave = leave.map { DayLeave(it.typeId, it.startPart, it.paid) }, tz = "UTC")
    }

    fun me(u: StubUser) = today().toString().let { t ->
        AttMe(on = true, employee = person(u), timeZone = "UTC", today = day(u, t), punches = punchesOn(u, t), hasTeam = isManager(u))
    }

    fun month(u: StubUser, month: String?): AttMonth {
        val first = (month?.let { LocalDate.parse("$it-01") } ?: today().withDayOfMonth(1))
        val last = first.plusMonths(1).minusDays(1)
        val days = generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.map { day(u, it.toString()) }.toList()
        val totals = AttTotals(days = days.size, present = days.count { it.status == "present" }, leave = days.count { it.status == "leave" },
            pending = requests.values.count { it.employeeId == u.id && it.status == "pending" })
        return AttMonth(person(u), first.toString().take(7), first.toString(), last.toString(), "UTC", days, totals)
    }

    // ── Leave and corrections ──

    private fun days(input: LeaveInput): Double {
        val n = LocalDate.parse(input.from).datesUntil(LocalDate.parse(input.to).plusDays(1)).count().toDouble()
        return n - (if (input.startPart == "second") 0.5 else 0.0) - (if (input.endPart == "first") 0.5 else 0.0)
    }

    private fun waitingStep() = listOf(AttStep(state.users.firstOrNull { isManager(it) }?.name.orEmpty()))
    private fun managerName() = state.users.firstOrNull { isManager(it) }?.name

    fun balances(u: StubUser): LeaveBalances {
        val year = today().year
        val own = leaves.values.filter { it.employeeId == u.id && it.from.startsWith("$year") }
        return LeaveBalances(year, "$year-01-01", "$year-12-31", leaveTypes.map { t ->
            val taken = own.filter { it.typeId == t.id && it.status == "approved" }.sumOf { it.days }
            val waiting = own.filter { it.typeId == t.id && it.status == "pending" }.sumOf { it.days }
            LeaveBalance(t.id, t.name, t.code, t.paid, t.tracked, t.maxDays?.minus(taken), taken, waiting)
        })
    }

    /** "mine" lists the caller's own; "team" lists everyone else's, for a manager only. */
    private fun <T> scoped(u: StubUser, rows: Collection<T>, scope: String?, status: String?, owner: (T) -> String, st: (T) -> String): List<T> {
        if (scope == "team" && !isManager(u)) refuse(HttpStatusCode.Forbidden, "not_manager", "You have no team here.")
        return rows.filter { (if (scope == "team") owner(it) != u.id else owner(it) == u.id) && (status == null || st(it) == status) }
    }

    fun leavePage(u: StubUser, scope: String?, status: String?, limit: Int) =
        scoped(u, leaves.values, scope, status, { it.employeeId }, { it.status }).let { LeavePage(it.take(limit), it.size) }

    fun requestPage(u: StubUser, scope: String?, status: String?, limit: Int) =
        scoped(u, requests.values, scope, status, { it.employeeId }, { it.status }).let { AttRequestPage(it.take(limit), it.size) }

    fun askLeave(u: StubUser, input: LeaveInput): LeaveRequest {
        val type = leaveTypes.firstOrNull { it.id == input.typeId } ?: refuse(HttpStatusCode.BadRequest, "bad_type", "Pick a leave type.")
        if (runCatching { days(input) }.getOrDefault(0.0) <= 0.0) refuse(HttpStatusCode.BadRequest, "bad_dates", "Check the dates.")
        val r = LeaveRequest(newId("lv"), u.id, u.name, type.id, type.name, type.paid, input.from, input.to, input.startPart,
            input.endPart, days = days(input), reason = input.reason, steps = waitingStep(), waitingFor = managerName(), createdAt = now())
        leaves[r.id] = r
        return r
    }

    fun askCorrection(u: StubUser, input: CorrectionInput): AttRequest {
        if (input.day.isBlank()) refuse(HttpStatusCode.BadRequest, "bad_day", "Pick the day to correct.")
        val r = AttRequest(newId("rq"), input.kind, u.id, u.name, input.day, punches = input.punches, reason = input.reason,
            steps = waitingStep(), waitingFor = managerName(), createdAt = now())
        requests[r.id] = r
        return r
    }

    /** Checks a decision or a cancel on [status] of a row owned by [owner]; returns the new status. */
    private fun decision(u: StubUser, owner: String, status: String, action: String): String {
        val cancel = action == "cancel"
        if (cancel && owner != u.id) refuse(HttpStatusCode.Forbidden, "not_yours", "This is not your request.")
        if (!cancel && (!isManager(u) || owner == u.id)) refuse(HttpStatusCode.Forbidden, "not_manager", "This is not yours to decide.")
        if (status != "pending") refuse(HttpStatusCode.Conflict, "already_decided", "This request is already $status.")
        return when (action) { "approve" -> "approved"; "reject" -> "rejected"; "cancel" -> "cancelled"
            else -> refuse(HttpStatusCode.BadRequest, "bad_action", "Approve or reject.") }
    }

    private fun steps(u: StubUser, status: String, note: String?) = listOf(AttStep(u.name, status, now(), note.orEmpty()))

    fun decideLeave(u: StubUser, id: String, action: String, note: String?): LeaveRequest {
        val r = leaves[id] ?: refuse(HttpStatusCode.NotFound, "not_found", "No such request.")
        val st = decision(u, r.employeeId, r.status, action)
        return r.copy(status = st, steps = steps(u, st, note), waitingFor = null, decidedAt = now()).also { leaves[id] = it }
    }

    fun decideRequest(u: StubUser, id: String, action: String, note: String?): AttRequest {
        val r = requests[id] ?: refuse(HttpStatusCode.NotFound, "not_found", "No such request.")
        val st = decision(u, r.employeeId, r.status, action)
        return r.copy(status = st, steps = steps(u, st, note), waitingFor = null, decidedAt = now()).also { requests[id] = it }
    }
}

private val books = WeakHashMap<StubState, AttendanceBook>()

/** This server's attendance state. */
fun StubState.attendance(): AttendanceBook = synchronized(books) { books.getOrPut(this) { AttendanceBook(this) } }

/** Answers [block]'s value in the envelope, or its refusal; the book is used by one call at a time. */
private suspend fun <T> ApplicationCall.answer(book: AttendanceBook, serializer: KSerializer<T>, block: () -> T) {
    val result = runCatching { synchronized(book) { block() } }
    result.exceptionOrNull()?.let { e -> if (e is StubRefusal) return fail(e.status, e.code, e.message) else throw e }
    ok(serializer, result.getOrThrow())
}

private fun ApplicationCall.q(name: String) = request.queryParameters[name]
private fun ApplicationCall.int(name: String, default: Int) = q(name)?.toIntOrNull() ?: default

fun Route.attendanceRoutes(state: StubState) {
    val book = state.attendance()
    route("app/attendance") {
        get("status") { call.answer(book, AttStatus.serializer()) { book.status(call.user) } }
        get("class/mine") { call.answer(book, MyClasses.serializer()) { book.mine(call.user, call.q("from"), call.q("to")) } }
        post("class/code") {
            val body = call.receive<CodeBody>()
            call.answer(book, CodeAnswer.serializer()) { book.checkIn(call.user, body.code) }
        }
        get("class/teach/sessions") {
            call.answer(book, ClassList.serializer()) { book.sessions(call.user, call.q("day"), call.int("limit", 100)) }
        }
        post("class/teach/sessions") {
            val body = call.receive<NewClass>()
            call.answer(book, ClassSession.serializer()) { book.create(call.user, body) }
        }
        get("class/teach/sessions/{id}") {
            call.answer(book, ClassSession.serializer()) { book.session(call.user, call.parameters["id"]!!) }
        }
        get("class/teach/sessions/{id}/roll") {
            call.answer(book, RollPage.serializer()) {
                book.roll(call.user, call.parameters["id"]!!, call.int("page", 1).coerceAtLeast(1), call.int("limit", 200).coerceAtLeast(1))
            }
        }
        post("class/teach/sessions/{id}/marks") {
            val body = call.receive<MarkBody>()
            call.answer(book, MarkAnswer.serializer()) { book.mark(call.user, call.parameters["id"]!!, body) }
        }
        post("class/teach/sessions/{id}/refresh") {
            call.answer(book, RefreshAnswer.serializer()) { book.refresh(call.user, call.parameters["id"]!!) }
        }
        post("class/teach/sessions/{id}/close") {
            call.answer(book, ClassSession.serializer()) { book.close(call.user, call.parameters["id"]!!) }
        }
        get("class/teach/pick") { call.answer(book, BatchList.serializer()) { book.batches(call.q("q")) } }
        get("me") { call.answer(book, AttMe.serializer()) { book.me(call.user) } }
        get("month") { call.answer(book, AttMonth.serializer()) { book.month(call.user, call.q("month")) } }
        get("requests") {
            call.answer(book, AttRequestPage.serializer()) { book.requestPage(call.user, call.q("scope"), call.q("status"), call.int("limit", 50)) }
        }
        post("requests") {
            val body = call.receive<CorrectionInput>()
            call.answer(book, AttRequest.serializer()) { book.askCorrection(call.user, body) }
        }
        post("requests/{id}/decide") {
            val body = call.receive<DecideBody>()
            call.answer(book, AttRequest.serializer()) { book.decideRequest(call.user, call.parameters["id"]!!, body.action, body.note) }
        }
        post("requests/{id}/cancel") {
            call.answer(book, AttRequest.serializer()) { book.decideRequest(call.user, call.parameters["id"]!!, "cancel", null) }
        }
        get("leave/types") { call.answer(book, LeaveTypes.serializer()) { LeaveTypes(book.leaveTypes) } }
        get("leave/balances") { call.answer(book, LeaveBalances.serializer()) { book.balances(call.user) } }
        get("leave/requests") {
            call.answer(book, LeavePage.serializer()) { book.leavePage(call.user, call.q("scope"), call.q("status"), call.int("limit", 50)) }
        }
        post("leave/requests") {
            val body = call.receive<LeaveInput>()
            call.answer(book, LeaveRequest.serializer()) { book.askLeave(call.user, body) }
        }
        post("leave/requests/{id}/decide") {
            val body = call.receive<DecideBody>()
            call.answer(book, LeaveRequest.serializer()) { book.decideLeave(call.user, call.parameters["id"]!!, body.action, body.note) }
        }
        post("leave/requests/{id}/cancel") {
            call.answer(book, LeaveRequest.serializer()) { book.decideLeave(call.user, call.parameters["id"]!!, "cancel", null) }
        }
    }
}
