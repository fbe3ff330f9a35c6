/*
 * Stand-in for the school server's HR calendar, HR self-service and payroll API
 * (v1/app/calendar, v1/app/hr, v1/app/payroll), which can't be had here. Its state lives in memory
 * beside StubState (`state.hr()`), seeded in code: the staff users (t1 instructor, a1 admin) are
 * employees and a1 approves t1's requests; anyone else gets 403 from all three features. Every
 * answer is worked out from that state and the request: a change request shows in the
 * requester's list and the approver's inbox, a decision reaches both, a removed document is gone.
 * Document and payslip links lead to small PDFs under `/files/...`, served with no token until the
 * link expires.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package stubs

import com.selvario.hr.Agenda
import com.selvario.hr.BsCalendar
import com.selvario.hr.CalConfig
import com.selvario.hr.CalDay
import com.selvario.hr.CalEntry
import com.selvario.hr.CalToday
import com.selvario.hr.HrActBody
import com.selvario.hr.HrBank
import com.selvario.hr.HrCard
import com.selvario.hr.HrChange
import com.selvario.hr.HrChangeAnswer
import com.selvario.hr.HrContact
import com.selvario.hr.HrDocLink
import com.selvario.hr.HrDocType
import com.selvario.hr.HrDocument
import com.selvario.hr.HrDocuments
import com.selvario.hr.HrEmployee
import com.selvario.hr.HrField
import com.selvario.hr.HrIds
import com.selvario.hr.HrMe
import com.selvario.hr.HrRef
import com.selvario.hr.HrRemoved
import com.selvario.hr.HrRequest
import com.selvario.hr.HrRequestPage
import com.selvario.hr.HrStatus
import com.selvario.hr.HrTeam
import com.selvario.hr.HrTrail
import com.selvario.hr.PlanInfo
import com.selvario.hr.PlanLine
import com.selvario.hr.PlanView
import com.selvario.payroll.PayAdvance
import com.selvario.payroll.PayAdvances
import com.selvario.payroll.PayClass
import com.selvario.payroll.PayIncentive
import com.selvario.payroll.PayIncentiveLine
import com.selvario.payroll.PayIncentiveTotals
import com.selvario.payroll.PayLine
import com.selvario.payroll.PayLink
import com.selvario.payroll.PayMonth
import com.selvario.payroll.PayPlanRef
import com.selvario.payroll.PayRecovery
import com.selvario.payroll.PaySale
import com.selvario.payroll.PaySlip
import com.selvario.payroll.PaySlipPage
import com.selvario.payroll.PayStatus
import com.selvario.payroll.PayTeachLine
import com.selvario.payroll.PayTeaching
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.Collections
import java.util.WeakHashMap
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/** One published plan: its lines carry their own dates. */
data class StubPlan(
    val id: String, val title: String, val from: String, val to: String,
    var version: Int, var publishedAt: String, val lines: MutableList<PlanLine>,
)

/** A request with what the stand-in needs beyond what the app sees: its approver and the change. */
data class StubHrRequest(var request: HrRequest, val approverId: String, val change: HrChange)

/** A payroll sale or a class taught, dated on the AD calendar. */
data class StubSale(val userId: String, val sale: PaySale)
data class StubClass(val userId: String, val date: String, val item: PayClass)

class HrStubState(private val state: StubState) {
    val timeZone = "Asia/Kathmandu"
    /** Sunday = 0 ... Saturday = 6; Saturday is the weekly day off. */
    val workDays = listOf(0, 1, 2, 3, 4, 5)
    /** Who is on the staff roll; anyone else is refused the three features. */
    val staff: MutableSet<String> = state.users.filter { it.role == "instructor" || it.role == "admin" }.map { it.id }.toMutableSet()
    val managerOf = mapOf("t1" to "a1")
    val employees = mutableMapOf<String, HrEmployee>()
    val holidays = mutableListOf<CalEntry>()
    val plans = mutableMapOf<String, StubPlan>()
    val documents = mutableMapOf<String, MutableList<HrDocument>>()
    val requests = mutableListOf<StubHrRequest>()
    val slips = mutableMapOf<String, MutableList<PaySlip>>()
    val links = mutableListOf<Pair<String, PayLink>>()
    val advances = mutableMapOf<String, MutableList<PayAdvance>>()
    val sales = mutableListOf<StubSale>()
    val classes = mutableListOf<StubClass>()
    private var nextId = 1

    fun newId(prefix: String) = "$prefix${nextId++}"
    fun today(): LocalDate = Clock.System.todayIn(TimeZone.of(timeZone))
    fun now(): String = Clock.System.now().toString()
    fun name(userId: String) = state.user(userId)?.name.orEmpty()

    init {
        val today = today()
        for (id in staff) {
            val user = state.user(id)!!
            employees[id] = HrEmployee(
                id = "E-$id", code = "E${100 + employees.size}", name = user.name,
                phone = "98000000${10 + employees.size}", email = "${user.id}@school.example",
                kind = if (user.role == "instructor") "teacher" else "staff", joinedOn = "2022-04-14",
                department = HrRef("d1", "Teaching"), designation = HrRef("g1", if (user.role == "instructor") "Teacher" else "Principal"),
                manager = managerOf[id]?.let { HrRef("E-$it", name(it)) },
                emergency = listOf(HrContact("Ram", "Father", "9811111111")),
                bank = HrBank(has = true, last4 = "4321"), ids = HrIds(listOf("citizenship", "pan")),
            )
            documents[id] = mutableListOf(
                HrDocument(id = newId("doc"), type = "citizenship", typeName = "Citizenship", title = "Citizenship certificate",
                    fileName = "citizenship.pdf", size = 204_800, mimeType = "application/pdf", state = "none", checked = true),
                HrDocument(id = newId("doc"), type = "license", typeName = "Teaching licence", title = "Teaching licence",
                    fileName = "licence.pdf", size = 2_097_152, mimeType = "application/pdf", byEmployee = true,
                    expiresOn = today.plus(DatePeriod(days = 20)).toString(), state = "soon", daysLeft = 20),
            )
            val (y, m) = period(today)
            slips[id] = (0 until 24).map { back -> slipFor(id, shift(y, m, -back), paid = back > 0) }.toMutableList()
            advances[id] = mutableListOf(PayAdvance(id = newId("adv"), kind = "festival_advance", currency = "NPR",
                amountPaisa = 3_000_000, recoveredPaisa = 1_000_000, leftPaisa = 2_000_000, perMonthPaisa = 500_000,
                givenOn = today.plus(DatePeriod(months = -2)).toString(), startPeriod = key(shift(y, m, -1)), status = "active",
                recoveries = listOf(PayRecovery(key(shift(y, m, -1)), 500_000), PayRecovery(key(period(today)), 500_000))))
            sales += StubSale(id, PaySale("Asha Student", "Physics", 1_500_000, today.toString()))
            sales += StubSale(id, PaySale("Bikash Student", "Chemistry", 1_200_000, month(shift(y, m, -1)).firstDay))
            classes += StubClass(id, today.toString(), PayClass("Physics", today.toString(), 90.0))
            classes += StubClass(id, today.toString(), PayClass("Chemistry", today.toString(), 45.0))
        }
        holidays += CalEntry(id = newId("ev"), kind = "holiday", title = "Founders' Day",
            from = today.plus(DatePeriod(days = 3)).toString(), to = today.plus(DatePeriod(days = 3)).toString())
        val lines = (0..13).map { today.plus(DatePeriod(days = it)) }.filter { dayIndex(it) in workDays }
            .flatMap { date -> staff.map { planLine("p1", "Exam duty", date.toString(), it, "09:00", "12:00", "Hall A") } }
        plans["p1"] = StubPlan("p1", "Exam duty", today.toString(), today.plus(DatePeriod(days = 13)).toString(), 1, now(), lines.toMutableList())
    }

    fun planLine(planId: String, plan: String, date: String, userId: String, start: String, end: String, place: String) = PlanLine(
        id = newId("pl"), planId = planId, plan = plan, date = date, start = start, end = end, kind = "duty",
        title = "Invigilation", place = place, employeeId = "E-$userId", who = name(userId),
    )

    /** Publishes a new version of a plan: the office moved one line to another room. */
    @Synchronized fun revisePlan(id: String) {
        val plan = plans[id] ?: return
        val first = plan.lines.removeAt(0)
        plan.lines.add(0, first.copy(place = "Hall B"))
        plan.version++
        plan.publishedAt = now()
    }

    // ---- calendar -------------------------------------------------------------------------
    fun dayIndex(date: LocalDate) = date.dayOfWeek.isoDayNumber % 7
    fun period(date: LocalDate): Pair<Int, Int> = BsCalendar.toBs(date.year, date.month.ordinal + 1, date.day).let { it.y to it.m }
    fun shift(y: Int, m: Int, by: Int): Pair<Int, Int> = (y * 12 + (m - 1) + by).let { it / 12 to it % 12 + 1 }
    fun key(p: Pair<Int, Int>) = "${p.first}-${p.second.toString().padStart(2, '0')}"

    fun calDay(date: LocalDate, userId: String): CalDay {
        val iso = date.toString()
        val bs = BsCalendar.toBs(date.year, date.month.ordinal + 1, date.day)
        val entries = holidays.filter { iso in it.from..it.to }
        val holiday = entries.any { it.kind == "holiday" && !it.optional }
        val weekly = dayIndex(date) !in workDays
        return CalDay(
            day = iso, bsDate = bs, bsText = "${bs.d} ${com.selvario.hr.HrTextFormatter.nepaliMonthNames[bs.m - 1]} ${bs.y}",
            weekday = dayIndex(date), working = !holiday && !weekly,
            offReason = if (holiday) "holiday" else if (weekly) "weekly" else null,
            entries = entries,
            plan = plans.values.flatMap { it.lines }.filter { it.date == iso }.map { it.copy(mine = it.employeeId == "E-$userId") },
        )
    }

    fun planInfo(plan: StubPlan) = PlanInfo(id = plan.id, title = plan.title, version = plan.version)

    // ---- HR -----------------------------------------------------------------------------------
    fun card(userId: String) = employees[userId]?.let {
        HrCard(id = it.id, name = it.name, designation = it.designation?.name.orEmpty(), department = it.department?.name.orEmpty(),
            phone = it.phone, email = it.email, kind = it.kind)
    }

    /** The request as [userId] sees it: what they may do with it and who it waits on. */
    fun view(r: StubHrRequest, userId: String): HrRequest {
        val pending = r.request.status == "pending"
        return r.request.copy(
            waitingNames = if (pending) listOf(name(r.approverId)) else emptyList(),
            can = pending && r.approverId == userId,
            canCancel = pending && r.request.employeeId == "E-$userId",
        )
    }

    /** Applies an approved change to the employee record. */
    fun apply(userId: String, change: HrChange) {
        val e = employees[userId] ?: return
        employees[userId] = e.copy(
            personal = change.personal?.let { p ->
                e.personal.copy(bloodGroup = p["bloodGroup"] ?: e.personal.bloodGroup, currentAddress = p["currentAddress"] ?: e.personal.currentAddress)
            } ?: e.personal,
            bank = change.bank?.let { HrBank(has = true, last4 = it.accountNumber.takeLast(4)) } ?: e.bank,
        )
    }

    /** Decides one request; answers the HTTP status and message of a refusal, or null. */
    @Synchronized fun decide(id: String, userId: String, approve: Boolean, note: String): Pair<HttpStatusCode, String>? {
        val r = requests.firstOrNull { it.request.id == id } ?: return HttpStatusCode.NotFound to "No such request"
        if (r.approverId != userId) return HttpStatusCode.Forbidden to "This request does not wait on you"
        if (r.request.status != "pending") return HttpStatusCode.Conflict to "This request was already decided"
        if (!approve && note.isBlank()) return HttpStatusCode.BadRequest to "Say why it is not approved"
        val requester = r.request.employeeId.orEmpty().removePrefix("E-")
        if (approve) apply(requester, r.change)
        val at = now()
        r.request = r.request.copy(
            status = if (approve) "approved" else "rejected", decidedAt = at, appliedAt = if (approve) at else null,
            trail = r.request.trail + HrTrail(step = 1, action = if (approve) "approve" else "reject", byName = name(userId), note = note, at = at),
        )
        return null
    }

    // ---- payroll ------------------------------------------------------------------------------
    fun month(p: Pair<Int, Int>): PayMonth {
        val first = BsCalendar.toAd(p.first, p.second, 1)
        val last = BsCalendar.toAd(p.first, p.second, BsCalendar.daysInMonth(p.first, p.second))
        return PayMonth(periodKey = key(p), calendar = "bs", firstDay = first.toString(), lastDay = last.toString(),
            current = p == period(today()), prev = key(shift(p.first, p.second, -1)),
            next = key(shift(p.first, p.second, 1)).takeIf { p != period(today()) })
    }

    fun slipFor(userId: String, p: Pair<Int, Int>, paid: Boolean): PaySlip {
        val m = month(p)
        val lines = listOf(
            PayLine(group = "earning", code = "basic", name = "Basic salary", paisa = 4_500_000),
            PayLine(group = "earning", code = "allowance", name = "Allowance", paisa = 500_000),
            PayLine(group = "deduction", code = "ssf", name = "Social security", paisa = -450_000),
            PayLine(group = "deduction", code = "tax", name = "Income tax", paisa = -50_000),
        )
        val gross = lines.filter { it.paisa > 0 }.sumOf { it.paisa }
        val deductions = -lines.filter { it.paisa < 0 }.sumOf { it.paisa }
        return PaySlip(id = "ps-$userId-${m.periodKey}", periodKey = m.periodKey, calendar = "bs", firstDay = m.firstDay, lastDay = m.lastDay,
            status = if (paid) "paid" else "pending", netPaisa = gross - deductions, paidPaisa = if (paid) gross - deductions else 0,
            currency = "NPR", name = name(userId), code = employees[userId]?.code.orEmpty(), grossPaisa = gross,
            deductionsPaisa = deductions, taxPaisa = 50_000, lines = lines, paidTo = "Account 4321")
    }

    /** The BS month a `period` query names, or the current one. */
    fun askedPeriod(period: String?): Pair<Int, Int>? {
        if (period == null) return period(today())
        val y = period.take(4).toIntOrNull() ?: return null
        val m = period.drop(5).toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        return runCatching { BsCalendar.daysInMonth(y, m); y to m }.getOrNull()
    }

    fun inMonth(p: Pair<Int, Int>, iso: String?): Boolean {
        val m = month(p)
        return iso != null && iso.take(10) >= m.firstDay!! && iso.take(10) <= m.lastDay!!
    }
}

private val hrStates: MutableMap<StubState, HrStubState> = Collections.synchronizedMap(WeakHashMap())

/** The calendar, HR and payroll state of this server. */
fun StubState.hr(): HrStubState = synchronized(hrStates) { hrStates.getOrPut(this) { HrStubState(this) } }

/** Staff only: others get 403, which the app reads as the feature being off. */
private suspend fun ApplicationCall.staffOnly(hr: HrStubState): Boolean {
    if (user.id in hr.staff) return true
    fail(HttpStatusCode.Forbidden, "forbidden", "This is for staff only")
    return false
}

/** `/files/...`: the file storage the HR document and payslip links point at (no token, like a pre-signed URL, until `expires`). */
fun Route.hrFiles(state: StubState) {
    val hr = state.hr()
    suspend fun ApplicationCall.pdf(title: String?, vararg lines: String) {
        val expires = request.queryParameters["expires"]?.toLongOrNull()
        when {
            title == null -> fail(HttpStatusCode.NotFound, "not_found", "No such file")
            expires == null || expires < Clock.System.now().epochSeconds -> fail(HttpStatusCode.Forbidden, "expired", "This link has expired")
            else -> respondBytes(("%PDF-1.4\n% " + (listOf(title) + lines).joinToString("\n% ") + "\n%%EOF\n").toByteArray(), ContentType.Application.Pdf)
        }
    }
    get("files/hr/{id}/{name}") {
        val doc = synchronized(hr) { hr.documents.values.flatten().firstOrNull { it.id == call.parameters["id"] && it.fileName == call.parameters["name"] } }
        call.pdf(doc?.title)
    }
    get("files/payslips/{file}") {
        val slip = synchronized(hr) { hr.slips.values.flatten().firstOrNull { "${it.id}.pdf" == call.parameters["file"] } }
        call.pdf(slip?.title, "Net ${slip?.netPaisa?.div(100)} ${slip?.currency}")
    }
}

fun Route.hrRoutes(state: StubState) {
    val hr = state.hr()
    route("app/calendar") {
        get("config") {
            if (!call.staffOnly(hr)) return@get
            call.ok(CalConfig.serializer(), CalConfig(on = true, showBs = true, bsMonths = com.selvario.hr.HrTextFormatter.nepaliMonthNames,
                workDays = hr.workDays, calendar = "bs"))
        }
        get("today") {
            if (!call.staffOnly(hr)) return@get
            val today = hr.today()
            val next = synchronized(hr) {
                (1..30).map { today.plus(DatePeriod(days = it)) }.map { hr.calDay(it, call.user.id) }
                    .firstOrNull { it.entries.isNotEmpty() || it.plan.isNotEmpty() }
            }
            val day = synchronized(hr) { hr.calDay(today, call.user.id) }
            call.ok(CalToday.serializer(), CalToday(today = today.toString(), timeZone = hr.timeZone, reader = call.user.role,
                day = day, next = next, bs = day.bsDate, bsText = day.bsText))
        }
        get("agenda") {
            if (!call.staffOnly(hr)) return@get
            val from = call.request.queryParameters["from"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: return@get call.fail(HttpStatusCode.BadRequest, "bad_date", "Bad from date") } ?: hr.today()
            val to = call.request.queryParameters["to"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: return@get call.fail(HttpStatusCode.BadRequest, "bad_date", "Bad to date") } ?: from.plus(DatePeriod(days = 6))
            val span = from.daysUntil(to)
            if (span !in 0..62) return@get call.fail(HttpStatusCode.BadRequest, "bad_range", "Ask for at most two months")
            val agenda = synchronized(hr) {
                Agenda(today = hr.today().toString(), timeZone = hr.timeZone, from = from.toString(), to = to.toString(), reader = call.user.role,
                    days = (0..span).map { hr.calDay(from.plus(DatePeriod(days = it)), call.user.id) },
                    plans = hr.plans.values.filter { it.from <= to.toString() && it.to >= from.toString() }.map { hr.planInfo(it) })
            }
            call.ok(Agenda.serializer(), agenda)
        }
        get("plans/{id}") {
            if (!call.staffOnly(hr)) return@get
            val view = synchronized(hr) {
                hr.plans[call.parameters["id"]]?.let { plan ->
                    val from = LocalDate.parse(plan.from)
                    PlanView(id = plan.id, title = plan.title, from = plan.from, to = plan.to, version = plan.version, publishedAt = plan.publishedAt,
                        days = (0..from.daysUntil(LocalDate.parse(plan.to))).map { hr.calDay(from.plus(DatePeriod(days = it)), call.user.id) }
                            .map { d -> d.copy(plan = d.plan.filter { it.planId == plan.id }) })
                }
            } ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "This plan is no longer published")
            call.ok(PlanView.serializer(), view)
        }
    }

    route("app/hr") {
        get {
            if (!call.staffOnly(hr)) return@get
            call.ok(HrStatus.serializer(), HrStatus(on = true, employee = true, employeeId = "E-${call.user.id}", selfService = true, showBs = true))
        }
        get("me") {
            if (!call.staffOnly(hr)) return@get
            val me = synchronized(hr) {
                HrMe(employee = hr.employees[call.user.id]!!, teamSize = hr.managerOf.count { it.value == call.user.id }, canAsk = true,
                    fields = listOf(HrField("phone", "Phone", true), HrField("email", "Email", true), HrField("emergency", "Emergency contacts", true),
                        HrField("personal", "Personal details", false), HrField("bank", "Bank account", false)))
            }
            call.ok(HrMe.serializer(), me)
        }
        get("team") {
            if (!call.staffOnly(hr)) return@get
            val me = call.user.id
            val lead = hr.managerOf[me]
            val team = synchronized(hr) {
                HrTeam(me = hr.card(me), lead = lead?.let { hr.card(it) },
                    reports = hr.managerOf.filter { it.value == me }.keys.mapNotNull { hr.card(it) },
                    peers = hr.managerOf.filter { lead != null && it.value == lead && it.key != me }.keys.mapNotNull { hr.card(it) })
            }
            call.ok(HrTeam.serializer(), team)
        }
        post("convo/turn") {
            if (!call.staffOnly(hr)) return@post
            val change = call.receive<HrChange>()
            val me = call.user.id
            val answer = synchronized(hr) {
                val e = hr.employees[me]!!
                val changed = listOfNotNull(change.phone?.let { "phone" }, change.email?.let { "email" }, change.emergency?.let { "emergency" })
                hr.employees[me] = e.copy(phone = change.phone ?: e.phone, email = change.email ?: e.email, emergency = change.emergency ?: e.emergency)
                val asked = HrChange(personal = change.personal, bank = change.bank)
                val request = if (asked.personal == null && asked.bank == null) null else {
                    val approver = hr.managerOf[me] ?: me
                    val r = HrRequest(id = hr.newId("req"), kind = "change", employeeId = "E-$me", requesterName = hr.name(me),
                        title = if (asked.bank != null) "Bank account change" else "Personal details change",
                        summary = listOfNotNull(asked.personal?.keys?.joinToString(", "), asked.bank?.let { "bank account" }).joinToString(", "),
                        step = 1, stepLabel = "Manager", stepCount = 1, createdAt = hr.now(),
                        trail = listOf(HrTrail(step = 0, action = "submit", byName = hr.name(me), at = hr.now())))
                    StubHrRequest(r, approver, asked).also { hr.requests += it }
                }
                if (changed.isEmpty() && request == null) null else HrChangeAnswer(changed, request?.let { hr.view(it, me) })
            } ?: return@post call.fail(HttpStatusCode.BadRequest, "empty", "Nothing to change")
            call.ok(HrChangeAnswer.serializer(), answer)
        }
        get("requests") {
            if (!call.staffOnly(hr)) return@get
            val rows = synchronized(hr) { hr.requests.filter { it.request.employeeId == "E-${call.user.id}" }.reversed().map { hr.view(it, call.user.id) } }
            call.ok(HrRequestPage.serializer(), HrRequestPage(rows = rows, total = rows.size, page = 1, limit = 50))
        }
        get("documents") {
            if (!call.staffOnly(hr)) return@get
            val docs = synchronized(hr) { hr.documents[call.user.id].orEmpty().toList() }
            call.ok(HrDocuments.serializer(), HrDocuments(docs, docs.map { HrDocType(it.type, it.typeName) }.distinct()))
        }
        get("documents/{id}/fileUrl") {
            if (!call.staffOnly(hr)) return@get
            val doc = synchronized(hr) { hr.documents[call.user.id].orEmpty().firstOrNull { it.id == call.parameters["id"] } }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such document")
            val origin = call.request.origin
            val url = "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/files/hr/${doc.id}/${doc.fileName}?expires=${Clock.System.now().plus(5.minutes).epochSeconds}"
            call.ok(HrDocLink.serializer(), HrDocLink(url = url, expiresIn = 300, fileName = doc.fileName, mimeType = doc.mimeType))
        }
        delete("documents/{id}") {
            if (!call.staffOnly(hr)) return@delete
            val removed = synchronized(hr) { hr.documents[call.user.id]?.removeIf { it.id == call.parameters["id"] } == true }
            if (!removed) return@delete call.fail(HttpStatusCode.NotFound, "not_found", "No such document")
            call.ok(HrRemoved.serializer(), HrRemoved(true))
        }
        get("approvals") {
            if (!call.staffOnly(hr)) return@get
            val rows = synchronized(hr) {
                hr.requests.filter { it.approverId == call.user.id && it.request.status == "pending" }.map { hr.view(it, call.user.id) }
            }
            call.ok(HrRequestPage.serializer(), HrRequestPage(rows = rows, total = rows.size, page = 1, limit = 50))
        }
        get("approvals/{id}") {
            if (!call.staffOnly(hr)) return@get
            val me = call.user.id
            val request = synchronized(hr) {
                hr.requests.firstOrNull { it.request.id == call.parameters["id"] && (it.approverId == me || it.request.employeeId == "E-$me") }?.let { hr.view(it, me) }
            } ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such request")
            call.ok(HrRequest.serializer(), request)
        }
        post("approvals/{id}/act") {
            if (!call.staffOnly(hr)) return@post
            val body = call.receive<HrActBody>()
            val id = call.parameters["id"]!!
            val refused = hr.decide(id, call.user.id, body.action == "approve", body.note)
            if (refused != null) return@post call.fail(refused.first, if (refused.first == HttpStatusCode.Conflict) "decided" else "refused", refused.second)
            call.ok(HrRequest.serializer(), synchronized(hr) { hr.view(hr.requests.first { it.request.id == id }, call.user.id) })
        }
        post("approvals/{id}/cancel") {
            if (!call.staffOnly(hr)) return@post
            val me = call.user.id
            val result = synchronized(hr) {
                val r = hr.requests.firstOrNull { it.request.id == call.parameters["id"] && it.request.employeeId == "E-$me" }
                    ?: return@synchronized HttpStatusCode.NotFound to null
                if (r.request.status != "pending") return@synchronized HttpStatusCode.Conflict to null
                r.request = r.request.copy(status = "cancelled", decidedAt = hr.now(),
                    trail = r.request.trail + HrTrail(step = 1, action = "cancel", byName = hr.name(me), at = hr.now()))
                HttpStatusCode.OK to hr.view(r, me)
            }
            val request = result.second ?: return@post call.fail(result.first, if (result.first == HttpStatusCode.Conflict) "decided" else "not_found",
                if (result.first == HttpStatusCode.Conflict) "This request was already decided" else "No such request")
            call.ok(HrRequest.serializer(), request)
        }
    }

    route("app/payroll") {
        get("status") {
            if (!call.staffOnly(hr)) return@get
            val count = synchronized(hr) { hr.advances[call.user.id].orEmpty().count { it.leftPaisa > 0 } }
            call.ok(PayStatus.serializer(), PayStatus(on = true, employee = true, calendar = "bs", currency = "NPR", payslips = true,
                incentive = true, teaching = call.user.role == "instructor", advances = count))
        }
        get("me/payslips") {
            if (!call.staffOnly(hr)) return@get
            val page = call.request.queryParameters["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
            val all = synchronized(hr) { hr.slips[call.user.id].orEmpty().sortedByDescending { it.periodKey } }
            call.ok(PaySlipPage.serializer(), PaySlipPage(items = all.drop((page - 1) * 10).take(10).map { it.toPaySlipRow() }, total = all.size, page = page))
        }
        get("me/payslips/{id}") {
            if (!call.staffOnly(hr)) return@get
            val slip = synchronized(hr) { hr.slips[call.user.id].orEmpty().firstOrNull { it.id == call.parameters["id"] } }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No such payslip")
            call.ok(PaySlip.serializer(), slip)
        }
        post("me/payslips/{id}/link") {
            if (!call.staffOnly(hr)) return@post
            val slip = synchronized(hr) { hr.slips[call.user.id].orEmpty().firstOrNull { it.id == call.parameters["id"] } }
                ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "No such payslip")
            val origin = call.request.origin
            val expires = Clock.System.now().plus(5.minutes)
            val link = PayLink(url = "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/files/payslips/${slip.id}.pdf?expires=${expires.epochSeconds}",
                expiresAt = expires.toString(), minutes = 5)
            synchronized(hr) { hr.links += slip.id to link }
            call.ok(PayLink.serializer(), link)
        }
        get("me/incentive") {
            if (!call.staffOnly(hr)) return@get
            val p = hr.askedPeriod(call.request.queryParameters["period"])
                ?: return@get call.fail(HttpStatusCode.BadRequest, "bad_period", "No such month")
            val incentive = synchronized(hr) {
                val month = hr.month(p)
                val lines = hr.sales.filter { it.userId == call.user.id && hr.inMonth(p, it.sale.at) }.map {
                    PayIncentiveLine(id = "inc-${it.sale.at}-${it.sale.title}", kind = "sale", ruleName = "Course sale", basisPaisa = it.sale.amountPaisa,
                        bp = 1000.0, paisa = it.sale.amountPaisa / 10, at = it.sale.at, paid = !month.current, sale = it.sale)
                }
                PayIncentive(month = month, currency = "NPR", workedOutAt = hr.now(), plan = PayPlanRef("Sales incentive", "sale"),
                    totals = PayIncentiveTotals(salesPaisa = lines.sumOf { it.basisPaisa }, ownPaisa = lines.sumOf { it.paisa },
                        netPaisa = lines.sumOf { it.paisa }, count = lines.size), lines = lines)
            }
            call.ok(PayIncentive.serializer(), incentive)
        }
        get("me/teaching") {
            if (!call.staffOnly(hr)) return@get
            val p = hr.askedPeriod(call.request.queryParameters["period"])
                ?: return@get call.fail(HttpStatusCode.BadRequest, "bad_period", "No such month")
            val teaching = synchronized(hr) {
                val taught = hr.classes.filter { it.userId == call.user.id && hr.inMonth(p, it.date) }.map { it.item }
                val hours = taught.sumOf { it.minutes } / 60.0
                val line = PayTeachLine(type = "class", name = "Classes taught", qty = hours, unit = "h", ratePaisa = 60_000, paisa = (hours * 60_000).toLong())
                PayTeaching(month = hr.month(p), plan = PayPlanRef("Hourly teaching", "hour"), currency = "NPR", lines = listOf(line),
                    payablePaisa = line.paisa, classes = taught)
            }
            call.ok(PayTeaching.serializer(), teaching)
        }
        get("me/advances") {
            if (!call.staffOnly(hr)) return@get
            val items = synchronized(hr) { hr.advances[call.user.id].orEmpty().toList() }
            call.ok(PayAdvances.serializer(), PayAdvances(items = items, leftPaisa = items.sumOf { it.leftPaisa }, currency = "NPR"))
        }
    }
}
