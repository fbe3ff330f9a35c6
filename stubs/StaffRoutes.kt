/*
 * Stand-in for the school API server's staff routes (`v1/app/staff/...`), which can't be had here:
 * the staffer's profile, both homes, the sales ledger and payouts, classes, paper checking, manual
 * enrolment and the manual-payment review. Everything is computed from the in-memory [StaffStore]
 * beside [StubState]; an enrolment or an approved payment grants the course through
 * [StubState.enrol], and a rejected payment keeps its reason for the student's payment status.
 */
package stubs

import com.selvario.staff.AdminClasses
import com.selvario.staff.AdminDues
import com.selvario.staff.AdminEnrollments
import com.selvario.staff.AdminHome
import com.selvario.staff.AdminPapers
import com.selvario.staff.AdminSales
import com.selvario.staff.AdminWaiting
import com.selvario.staff.EnrollAnswer
import com.selvario.staff.StaffApproveBody
import com.selvario.staff.StaffCalendar
import com.selvario.staff.StaffCalendarDay
import com.selvario.staff.StaffCan
import com.selvario.staff.StaffChecking
import com.selvario.staff.StaffClass
import com.selvario.staff.StaffClasses
import com.selvario.staff.StaffCourse
import com.selvario.staff.StaffCourses
import com.selvario.staff.StaffDay
import com.selvario.staff.StaffEarnings
import com.selvario.staff.StaffEarningsCard
import com.selvario.staff.StaffHome
import com.selvario.staff.StaffMe
import com.selvario.staff.StaffPaidOut
import com.selvario.staff.StaffPaper
import com.selvario.staff.StaffPayment
import com.selvario.staff.StaffPayout
import com.selvario.staff.StaffPayouts
import com.selvario.staff.StaffPlan
import com.selvario.staff.StaffProduct
import com.selvario.staff.StaffProductEarning
import com.selvario.staff.StaffProducts
import com.selvario.staff.StaffProof
import com.selvario.staff.StaffProofUrl
import com.selvario.staff.StaffQueueRow
import com.selvario.staff.StaffQueueStudent
import com.selvario.staff.StaffRejectBody
import com.selvario.staff.StaffSale
import com.selvario.staff.StaffSales
import com.selvario.staff.StaffStart
import com.selvario.staff.StaffStartLink
import com.selvario.staff.StaffStudent
import com.selvario.staff.StaffStudents
import com.selvario.staff.StaffTestWaiting
import com.selvario.staff.StaffTotals
import com.selvario.staff.StaffWaiting
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.readRemaining
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.WeakHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.io.readByteArray
import kotlinx.serialization.builtins.ListSerializer

/** The staff side of the server's state: sales, payouts, classes, papers and manual payments. */
class StaffStore(private val state: StubState) {
    class Sale(
        val id: String, val at: Instant, val courseId: String, val studentId: String, val amount: Double,
        var state: String = "waiting", val gateway: String = "manual", val balance: Double = 0.0,
        val dueDate: String? = null, val transactionId: String? = null,
        var refundedAt: Instant? = null, var refundReason: String? = null, var paidAt: Instant? = null,
        var proof: ByteArray? = null, var proofMime: String = "image/jpeg",
    )
    class Payout(val id: String, val staffId: String, val at: Instant, val saleIds: List<String>)
    class Klass(val id: String, val courseId: String, val title: String, val startsAt: Instant, val minutes: Int, var started: Boolean = false)
    class Test(val id: String, val courseId: String, val title: String, val subject: String, val totalMarks: Double)
    class Paper(val id: String, val testId: String, val studentId: String, val submittedAt: Instant, val late: Boolean,
                var status: String = "submitted", var lockedById: String? = null, var marks: Double? = null, var checkedBy: String? = null)
    class Payment(val studentId: String, val courseId: String, var view: StaffPayment)

    /** Which courses each instructor teaches, and the share of a sale they earn. */
    private val teaches = mapOf("t1" to setOf("c1", "c2"))
    /**
     * Fixed in this stub, like the teaches map above, rather than taken from stored data: every
     * instructor gets the same share of a sale. Only the user t1 teaches, and only c1 and c2, so
     * any other instructor sees no courses, sales, classes or papers.
     */
    private val sharePercent = 50.0
    private val now0: Instant = Instant.now()
    private var seq = 0

    val sales = mutableListOf<Sale>()
    /** When set, an enrolment is held open (not answered) until a test completes it. */
    @Volatile var enrolGate: CompletableDeferred<Unit>? = null
    val payouts = mutableListOf<Payout>()
    val classes = mutableListOf<Klass>()
    val tests = mutableListOf<Test>()
    val papers = mutableListOf<Paper>()
    val payments = mutableListOf<Payment>()

    /**
     * Fixed seed data with times relative to now0, the moment this store was first built for a
     * StubState: four sales, one payout, three classes, two tests, three papers and two manual
     * payments. price uses state.courses.first, so StubState must hold courses c1 and c2 before
     * the store is made.
     */
    init {
        fun price(courseId: String) = state.courses.first { it.id == courseId }.price
        val ago = { h: Long -> now0.minus(Duration.ofHours(h)) }
        sales += Sale("sale1", ago(1), "c1", "s1", price("c1"), gateway = "esewa")
        sales += Sale("sale2", ago(26), "c1", "s2", price("c1"), gateway = "khalti")
        sales += Sale("sale3", ago(72), "c2", "s2", price("c2"), state = "paid", paidAt = ago(48), gateway = "manual")
        sales += Sale("sale4", ago(120), "c2", "s1", price("c2"), state = "refunded", gateway = "esewa",
            refundedAt = ago(96), refundReason = "Paid twice")
        payouts += Payout("po1", "t1", ago(48), listOf("sale3"))
        classes += Klass("k1", "c1", "Physics: motion", ago(24), 60)
        classes += Klass("k2", "c1", "Physics: forces", now0.plus(Duration.ofMinutes(10)), 60)
        classes += Klass("k3", "c2", "Chemistry: bonds", now0.plus(Duration.ofDays(2)), 90)
        tests += Test("tst1", "c1", "Physics mock 1", "Physics", 50.0)
        tests += Test("tst2", "c2", "Chemistry quiz", "Chemistry", 20.0)
        papers += Paper("p1", "tst1", "s1", ago(48), late = false)
        papers += Paper("p2", "tst1", "s2", ago(24), late = true)
        papers += Paper("p3", "tst2", "s2", ago(3), late = false)
        payments += Payment("s2", "c2", paymentView("mp0", "s2", "c2", "ESW-0990", ago(80)).copy(status = "approved"))
        payments += Payment("s1", "c2", paymentView("mp1", "s1", "c2", "ESW-1001", ago(2)))
    }

    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun name(userId: String) = state.user(userId)?.name ?: userId
    private fun course(id: String) = state.courses.firstOrNull { it.id == id }

    private fun paymentView(id: String, studentId: String, courseId: String, txn: String, at: Instant): StaffPayment {
        val c = state.paymentStore().product(courseId)
        return StaffPayment(id = id, studentName = name(studentId), productTitle = c?.title, productType = c?.type ?: "course",
            pricingPlanId = "plan-$courseId", planName = "Full course", planListPrice = c?.price, planDiscountedPrice = null,
            currency = "NPR", channelType = "esewa", channelLabel = "eSewa", transactionIdText = txn,
            createdAt = at.toString())
    }

    /** A student's manual payment as submitted from the app (for the payment routes). */
    @Synchronized fun submitManualPayment(studentId: String, courseId: String, transactionId: String): StaffPayment {
        val p = Payment(studentId, courseId, paymentView(nextId("mp"), studentId, courseId, transactionId, Instant.now()))
        payments += p
        return p.view
    }

    /** The student's latest manual payment for a course: its status and, once rejected, the reason. */
    @Synchronized fun manualPaymentStatus(studentId: String, courseId: String): StaffPayment? =
        payments.lastOrNull { it.studentId == studentId && it.courseId == courseId }?.view

    fun me(user: StubUser): StaffMe? = when (user.role) {
        "instructor" -> StaffMe(on = true, role = "instructor", name = user.name,
            can = StaffCan(teacher = true, earnings = true), currency = "NPR")
        "admin" -> StaffMe(on = true, role = "admin", name = user.name, currency = "NPR",
            can = StaffCan(true, true, true, true, true, true, true))
        else -> null
    }

    private fun isAdmin(user: StubUser) = user.role == "admin"
    fun sees(user: StubUser, courseId: String) = isAdmin(user) || courseId in teaches[user.id].orEmpty()
    private fun local(at: Instant, tz: Int): LocalDate = at.atOffset(ZoneOffset.ofTotalSeconds(tz * 60)).toLocalDate()
    private fun inRange(d: LocalDate, from: String?, to: String?) =
        (from == null || d >= LocalDate.parse(from)) && (to == null || d <= LocalDate.parse(to))

    private fun share(user: StubUser) = if (isAdmin(user)) 100.0 else sharePercent

    fun view(s: Sale, user: StubUser): StaffSale {
        val percent = share(user)
        val earned = s.amount * percent / 100
        val takenBack = if (s.state == "refunded") earned else 0.0
        return StaffSale(id = s.id, at = s.at.toString(), type = "course", productId = s.courseId,
            title = course(s.courseId)?.title ?: s.courseId, student = name(s.studentId), amount = s.amount,
            currency = "NPR", percent = percent, earned = earned, kept = earned - takenBack, takenBack = takenBack,
            state = s.state, paidAt = s.paidAt?.toString(), refundedAt = s.refundedAt?.toString(),
            gateway = s.gateway, refundReason = s.refundReason)
    }

    fun visibleSales(user: StubUser) = sales.filter { sees(user, it.courseId) }.sortedByDescending { it.at }

    private fun totals(list: List<StaffSale>) = StaffTotals(
        earned = list.sumOf { it.earned }, takenBack = list.sumOf { it.takenBack },
        net = list.sumOf { it.kept }, sales = list.size, refunds = list.count { it.state == "refunded" })

    private fun day(d: LocalDate, list: List<StaffSale>) = totals(list).let {
        StaffDay(d.toString(), it.earned, it.takenBack, it.net, it.sales)
    }

    private fun salesOn(user: StubUser, tz: Int, pred: (LocalDate) -> Boolean) =
        visibleSales(user).filter { pred(local(it.at, tz)) }.map { view(it, user) }

    private fun waiting(user: StubUser): StaffWaiting {
        val w = visibleSales(user).filter { it.state == "waiting" }
        return StaffWaiting(w.sumOf { view(it, user).kept }, w.size, w.minOfOrNull { it.at }?.toString())
    }

    fun payoutView(p: Payout): StaffPayout {
        val gross = sales.filter { it.id in p.saleIds }.sumOf { it.amount * sharePercent / 100 }
        val tds = gross * 0.015
        return StaffPayout(p.id, "PO-${p.id}", p.at.toString(), local(p.at, 0).toString(), p.saleIds.size,
            gross, 0.0, tds, 0.0, gross - tds)
    }

    fun visiblePayouts(user: StubUser) = payouts.filter { isAdmin(user) || it.staffId == user.id }.sortedByDescending { it.at }

    private fun paidOut(user: StubUser) = visiblePayouts(user).map { payoutView(it) }.let {
        StaffPaidOut(it.sumOf { p -> p.net }, it.size, it.firstOrNull()?.at)
    }

    fun earnings(user: StubUser, from: String?, to: String?, tz: Int): StaffEarnings {
        val list = salesOn(user, tz) { inRange(it, from, to) }
        return StaffEarnings(from ?: "", to ?: "", "NPR", totals(list),
            list.groupBy { local(Instant.parse(it.at), tz) }.toSortedMap().map { (d, l) -> day(d, l) },
            list.groupBy { it.productId }.map { (id, l) ->
                totals(l).let { t -> StaffProductEarning("course", id ?: "", l.first().title, t.earned, t.takenBack, t.net, t.sales) }
            },
            waiting(user), paidOut(user))
    }

    fun salesPage(user: StubUser, from: String?, to: String?, tz: Int, refundsOnly: Boolean, st: String?, limit: Int, cursor: String?): StaffSales {
        val list = salesOn(user, tz) { inRange(it, from, to) }
            .filter { (!refundsOnly || it.state == "refunded") && (st == null || it.state == st) }
        val start = cursor?.toIntOrNull() ?: 0
        val end = minOf(list.size, start + limit)
        return StaffSales(list.subList(minOf(start, end), end), if (end < list.size) end.toString() else null)
    }

    private fun classState(k: Klass, now: Instant) = when {
        k.started && now < k.startsAt.plus(Duration.ofMinutes(k.minutes.toLong() + 30)) -> "live"
        now > k.startsAt.plus(Duration.ofMinutes(k.minutes.toLong())) -> "done"
        else -> "upcoming"
    }

    fun classView(k: Klass, now: Instant = Instant.now()): StaffClass {
        val st = classState(k, now)
        val canStart = st == "live" || (st == "upcoming" && Duration.between(now, k.startsAt).toMinutes() <= 15)
        return StaffClass(k.id, k.title, null, k.startsAt.toString(), k.minutes, st, canStart,
            state.users.count { state.isEnrolled(it.id, k.courseId) }, recorded = st == "done")
    }

    fun visibleClasses(user: StubUser) = classes.filter { sees(user, it.courseId) }.sortedBy { it.startsAt }

    fun calendar(user: StubUser, month: String, tz: Int): StaffCalendar {
        val list = visibleClasses(user).filter { local(it.startsAt, tz).toString().startsWith("$month-") }.map { classView(it) }
        val days = list.groupBy { local(Instant.parse(it.startsAt), tz).toString() }.toSortedMap().map { (d, l) ->
            StaffCalendarDay(d, l.size, l.count { it.state == "done" }, l.count { it.state == "upcoming" },
                l.count { it.state == "cancelled" }, l.sumOf { it.minutes }, l)
        }
        val done = list.filter { it.state == "done" }
        return StaffCalendar(month, days, done.size, done.sumOf { it.minutes }, list.count { it.state == "upcoming" })
    }

    fun visiblePapers(user: StubUser) = papers.filter { p -> tests.any { it.id == p.testId && sees(user, it.courseId) } }

    private fun open(p: Paper) = p.status == "submitted" || p.status == "checking"

    fun checking(user: StubUser): StaffChecking {
        val waiting = visiblePapers(user).filter { open(it) }
        return StaffChecking(waiting.size, waiting.count { it.late }, waiting.groupBy { it.testId }.map { (id, l) ->
            val t = tests.first { it.id == id }
            StaffTestWaiting(t.id, t.title, t.subject, t.totalMarks, l.size, l.count { it.late }, l.minOf { it.submittedAt }.toString())
        })
    }

    fun queueRow(p: Paper) = StaffQueueRow(p.id, p.status, p.submittedAt.toString(), p.late, p.marks,
        tests.first { it.id == p.testId }.totalMarks, p.lockedById?.let { name(it) }, p.checkedBy?.let { name(it) },
        StaffQueueStudent(name(p.studentId)))

    fun paperView(p: Paper, base: String): StaffPaper {
        val t = tests.first { it.id == p.testId }
        return StaffPaper(p.id, t.id, t.title, t.totalMarks, name(p.studentId), p.status, p.submittedAt.toString(), p.late,
            answerUrl = "${base}files/papers/${p.id}/answer.pdf", questionUrl = "${base}files/tests/${t.id}/question.pdf",
            solutionUrl = "${base}files/tests/${t.id}/solution.pdf",
            checkedUrl = if (p.status == "checked") "${base}files/papers/${p.id}/checked.pdf" else null,
            marks = p.marks, checkedBy = p.checkedBy?.let { name(it) }, lockedBy = p.lockedById?.let { name(it) }, lockedById = p.lockedById)
    }

    fun staffHome(user: StubUser, tz: Int): StaffHome {
        val now = Instant.now()
        val today = local(now, tz)
        val monthStart = today.withDayOfMonth(1)
        val month = salesOn(user, tz) { it >= monthStart && it <= today }
        val lastMonthStart = monthStart.minusMonths(1)
        val lastSameDays = salesOn(user, tz) { it >= lastMonthStart && it <= lastMonthStart.plusDays(today.dayOfMonth - 1L) && it < monthStart }
            .sumOf { it.kept }
        val monthNet = month.sumOf { it.kept }
        val card = StaffEarningsCard(
            "NPR", totals(salesOn(user, tz) { it == today }), totals(salesOn(user, tz) { it == today.minusDays(1) }), totals(month),
            lastSameDays, if (lastSameDays > 0) (monthNet - lastSameDays) / lastSameDays * 100 else null,
            (0 until today.dayOfMonth).map { monthStart.plusDays(it.toLong()) }.map { d -> day(d, month.filter { local(Instant.parse(it.at), tz) == d }) },
            waiting(user), paidOut(user), visibleSales(user).take(5).map { view(it, user) })
        val cls = visibleClasses(user).map { classView(it, now) }
        val weekEnd = today.plusDays(6)
        return StaffHome(user.name, today.toString(), tz, card,
            cls.firstOrNull { it.state != "done" && it.state != "cancelled" },
            cls.count { local(Instant.parse(it.startsAt), tz) == today },
            cls.count { local(Instant.parse(it.startsAt), tz).let { d -> d >= today && d <= weekEnd } },
            checking(user), now.toString())
    }

    fun adminHome(user: StubUser, tz: Int): AdminHome {
        val now = Instant.now()
        val today = local(now, tz)
        val all = sales.map { view(it, user) }
        fun on(d: LocalDate) = all.filter { local(Instant.parse(it.at), tz) == d }
        val todays = on(today)
        val refundedToday = sales.filter { it.refundedAt?.let { r -> local(r, tz) == today } == true }
        val gross = todays.sumOf { it.amount ?: 0.0 }
        val refundAmount = refundedToday.sumOf { it.amount }
        val yesterday = on(today.minusDays(1)).sumOf { it.amount ?: 0.0 }
        val month = all.filter { local(Instant.parse(it.at), tz).let { d -> d.year == today.year && d.month == today.month } }
        val firstSale = sales.groupBy { it.studentId }.mapValues { (_, l) -> l.minOf { it.at } }
        val pending = payments.filter { it.view.status == "pending_review" }
        val dues = sales.filter { it.balance > 0 && it.state != "refunded" }
        val overdue = dues.filter { d -> d.dueDate?.let { LocalDate.parse(it) < today } == true }
        val cls = classes.map { classView(it, now) }
        val todayCls = cls.filter { local(Instant.parse(it.startsAt), tz) == today }
        val open = papers.filter { open(it) }
        return AdminHome(user.name, today.toString(), "NPR",
            AdminSales(gross, todays.size, refundedToday.size, refundAmount, gross - refundAmount, yesterday,
                if (yesterday > 0) (gross - yesterday) / yesterday * 100 else null, month.sumOf { it.amount ?: 0.0 }, month.size),
            AdminEnrollments(courses = todays.size, packages = 0, total = todays.size),
            firstSale.count { local(it.value, tz) == today },
            AdminWaiting(pending.size, pending.mapNotNull { it.view.createdAt }.minOrNull()),
            AdminDues(dues.sumOf { it.balance }, dues.size, overdue.sumOf { it.balance }, overdue.size),
            AdminClasses(todayCls.size, todayCls.count { it.state == "live" }, todayCls.count { it.state == "upcoming" },
                todayCls.count { it.state == "done" }, todayCls.count { it.state == "cancelled" },
                cls.firstOrNull { it.state == "upcoming" || it.state == "live" }),
            AdminPapers(open.size, open.count { it.late }), now.toString())
    }

    /** Records a manual enrolment as a sale; access is granted now unless a balance is left and access was not asked for. */
    fun enroll(f: Map<String, String>, proof: ByteArray?, proofMime: String?): Sale {
        val balance = f["balance"]?.toDoubleOrNull() ?: 0.0
        val sale = Sale(nextId("enr"), Instant.now(), f.getValue("productId"), f.getValue("studentId"),
            f["paidNow"]?.toDoubleOrNull() ?: course(f.getValue("productId"))!!.price, gateway = f["method"] ?: "manual",
            balance = balance, dueDate = f["dueDate"], transactionId = f["transactionId"], proof = proof, proofMime = proofMime ?: "image/jpeg")
        sales += sale
        if (balance <= 0 || f["giveAccessNow"] == "true") state.enrol(sale.studentId, sale.courseId)
        return sale
    }

    /** Approves a pending payment: the student gets the course (each course of a package), and the money is booked as a sale. */
    fun approve(p: Payment, body: StaffApproveBody) {
        val paid = body.actualPricePaid ?: p.view.effectivePrice ?: 0.0
        p.view = p.view.copy(status = "approved", transactionIdText = body.transactionId)
        sales += Sale(nextId("sale"), Instant.now(), p.courseId, p.studentId, paid, gateway = p.view.channelType ?: "manual",
            balance = body.remainingAmount ?: 0.0, dueDate = body.paymentDueDate, transactionId = body.transactionId)
        (state.paymentStore().product(p.courseId)?.courseIds ?: listOf(p.courseId)).forEach { state.enrol(p.studentId, it) }
    }
}

private val staffStores = WeakHashMap<StubState, StaffStore>()

/** The staff store that belongs to this server state. */
fun StubState.staffStore(): StaffStore = synchronized(staffStores) { staffStores.getOrPut(this) { StaffStore(this) } }

private fun ApplicationCall.tz() = request.queryParameters["tzOffset"]?.toIntOrNull() ?: 0
private fun ApplicationCall.base() = "http://${request.local.serverHost}:${request.local.serverPort}/"

private suspend fun ApplicationCall.readForm(): Triple<Map<String, String>, ByteArray?, String?> {
    val fields = mutableMapOf<String, String>()
    var bytes: ByteArray? = null
    var mime: String? = null
    receiveMultipart().forEachPart { part ->
        when (part) {
            is PartData.FormItem -> fields[part.name ?: ""] = part.value
            is PartData.FileItem -> { bytes = part.provider().readRemaining().readByteArray(); mime = part.contentType?.toString() }
            else -> {}
        }
        part.dispose()
    }
    return Triple(fields, bytes, mime)
}

fun Route.staffRoutes(state: StubState) {
    val store = state.staffStore()
    route("app/staff") {
        // Every staff route needs an instructor or admin profile; a student gets 403.
        suspend fun ApplicationCall.staff(need: (StaffCan) -> Boolean = { true }): StubUser? {
            val me = store.me(user)
            if (me == null) { fail(HttpStatusCode.Forbidden, "not_staff", "This account is not staff"); return null }
            if (!need(me.can)) { fail(HttpStatusCode.Forbidden, "not_allowed", "You don't have access to this"); return null }
            return user
        }

        get("me") {
            val me = store.me(call.user) ?: return@get call.fail(HttpStatusCode.Forbidden, "not_staff", "This account is not staff")
            call.ok(StaffMe.serializer(), me)
        }
        get("home") {
            val u = call.staff { it.teacher || it.earnings } ?: return@get
            call.ok(StaffHome.serializer(), synchronized(store) { store.staffHome(u, call.tz()) })
        }
        get("earnings") {
            val u = call.staff { it.earnings } ?: return@get
            val q = call.request.queryParameters
            call.ok(StaffEarnings.serializer(), synchronized(store) { store.earnings(u, q["from"], q["to"], call.tz()) })
        }
        get("sales") {
            val u = call.staff { it.earnings } ?: return@get
            val q = call.request.queryParameters
            call.ok(StaffSales.serializer(), synchronized(store) {
                store.salesPage(u, q["from"], q["to"], call.tz(), q["refundsOnly"] == "true", q["state"],
                    q["limit"]?.toIntOrNull() ?: 20, q["cursor"])
            })
        }
        get("sales/{id}") {
            val u = call.staff { it.earnings } ?: return@get
            val sale = synchronized(store) { store.visibleSales(u).firstOrNull { it.id == call.parameters["id"] }?.let { store.view(it, u) } }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Sale not found")
            call.ok(StaffSale.serializer(), sale)
        }
        get("payouts") {
            val u = call.staff { it.earnings } ?: return@get
            val start = call.request.queryParameters["cursor"]?.toIntOrNull() ?: 0
            val all = synchronized(store) { store.visiblePayouts(u).map { store.payoutView(it) } }
            val end = minOf(all.size, start + 20)
            call.ok(StaffPayouts.serializer(), StaffPayouts(all.subList(minOf(start, end), end), if (end < all.size) end.toString() else null, "NPR"))
        }
        get("courses") {
            val u = call.staff() ?: return@get
            val items = state.courses.filter { store.sees(u, it.id) }
                .map { c ->
                    val teaches = u.role != "admin"
                    StaffCourse(c.id, "course", c.title, students = state.users.count { state.isEnrolled(it.id, c.id) },
                        sharePercent = if (teaches) 50.0 else null, hasShare = teaches, teaches = teaches)
                }
            call.ok(StaffCourses.serializer(), StaffCourses(items))
        }
        get("courses/{id}/classes") {
            val u = call.staff() ?: return@get
            val days = call.request.queryParameters["days"]?.toIntOrNull() ?: 0
            val until = Instant.now().plus(Duration.ofDays(days.toLong()))
            val items = synchronized(store) {
                store.visibleClasses(u).filter { it.courseId == call.parameters["id"] && (days <= 0 || it.startsAt <= until) }
                    .map { store.classView(it) }
            }
            call.ok(StaffClasses.serializer(), StaffClasses(items))
        }
        get("calendar") {
            val u = call.staff() ?: return@get
            val month = call.request.queryParameters["month"] ?: return@get call.fail(HttpStatusCode.BadRequest, "bad_month", "month is required")
            call.ok(StaffCalendar.serializer(), synchronized(store) { store.calendar(u, month, call.tz()) })
        }
        get("classes/{id}/start") {
            val u = call.staff { it.teacher || it.adminHome } ?: return@get
            val k = synchronized(store) { store.visibleClasses(u).firstOrNull { it.id == call.parameters["id"] } }
                ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Class not found")
            // Starting opens the meeting: the class is live from then on.
            val klass = synchronized(store) { store.classView(k).takeIf { it.canStart }?.let { k.started = true; store.classView(k) } }
                ?: return@get call.fail(HttpStatusCode.Conflict, "not_yet", "This class can't be started yet")
            val meeting = "m-${k.id}"
            call.ok(StaffStart.serializer(), StaffStart(klass,
                listOf(StaffStartLink(meeting, 1, k.title, "${call.base()}meet/$meeting")), validMinutes = 20))
        }
        get("checking") {
            val u = call.staff { it.teacher || it.adminHome } ?: return@get
            call.ok(StaffChecking.serializer(), synchronized(store) { store.checking(u) })
        }
        get("checking/tests/{id}/queue") {
            val u = call.staff { it.teacher || it.adminHome } ?: return@get
            val status = call.request.queryParameters["status"]
            val rows = synchronized(store) {
                store.visiblePapers(u).filter { it.testId == call.parameters["id"] && (status == null || it.status == status) }
                    .sortedBy { it.submittedAt }.map { store.queueRow(it) }
            }
            call.ok(ListSerializer(StaffQueueRow.serializer()), rows)
        }
        get("checking/papers/{id}") {
            val u = call.staff { it.teacher || it.adminHome } ?: return@get
            // Opening an unchecked paper locks it to this staffer, so the queue shows who is checking it.
            val paper = synchronized(store) {
                store.visiblePapers(u).firstOrNull { it.id == call.parameters["id"] }?.also {
                    if (it.status == "submitted") { it.status = "checking"; it.lockedById = u.id }
                }?.let { store.paperView(it, call.base()) }
            } ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Paper not found")
            call.ok(StaffPaper.serializer(), paper)
        }
        route("admin") {
            get("home") {
                val u = call.staff { it.adminHome } ?: return@get
                call.ok(AdminHome.serializer(), synchronized(store) { store.adminHome(u, call.tz()) })
            }
            get("students") {
                call.staff { it.searchStudents || it.enroll } ?: return@get
                val q = call.request.queryParameters["q"].orEmpty().lowercase()
                val items = state.users.filter { it.role == "student" && (q in it.name.lowercase() || q == it.id) }
                    .map { StaffStudent(it.id, it.name) }
                call.ok(StaffStudents.serializer(), StaffStudents(items))
            }
            get("products") {
                call.staff { it.enroll } ?: return@get
                val type = call.request.queryParameters["type"]
                val q = call.request.queryParameters["q"].orEmpty().lowercase()
                val items = if (type != null && type != "course") emptyList() else state.courses.filter { q in it.title.lowercase() }.map { c ->
                    StaffProduct(c.id, "course", c.title, plans = listOf(StaffPlan("plan-${c.id}", "Full course", c.price, c.price, "NPR",
                        if (c.price > 0) "paid" else "free", "lifetime")))
                }
                call.ok(StaffProducts.serializer(), StaffProducts(items))
            }
            post("enrollments") {
                call.staff { it.enroll } ?: return@post
                val (f, proof, mime) = call.readForm()
                store.enrolGate?.await()
                val student = f["studentId"]?.let { state.user(it) }?.takeIf { it.role == "student" }
                    ?: return@post call.fail(HttpStatusCode.NotFound, "no_student", "Student not found")
                val course = state.courses.firstOrNull { it.id == f["productId"] && f["productType"] == "course" }
                    ?: return@post call.fail(HttpStatusCode.NotFound, "no_product", "Course not found")
                if (f["pricingPlanId"] != "plan-${course.id}") return@post call.fail(HttpStatusCode.NotFound, "no_plan", "Plan not found")
                val sale = synchronized(store) { store.enroll(f + ("studentId" to student.id), proof, mime) }
                call.ok(EnrollAnswer.serializer(), EnrollAnswer(sale.id, sale.transactionId, "course",
                    StaffProof(proof != null, proof?.let { "${call.base()}v1/app/staff/admin/enrollments/${sale.id}/proof" })))
            }
            post("enrollments/{id}/proof") {
                call.staff { it.enroll } ?: return@post
                val sale = synchronized(store) { store.sales.firstOrNull { it.id == call.parameters["id"] } }
                    ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "Enrolment not found")
                val (_, proof, mime) = call.readForm()
                if (proof == null) return@post call.fail(HttpStatusCode.BadRequest, "no_proof", "Attach the proof file")
                synchronized(store) { sale.proof = proof; sale.proofMime = mime ?: "image/jpeg" }
                call.ok(StaffProofUrl.serializer(), StaffProofUrl("${call.base()}v1/app/staff/admin/enrollments/${sale.id}/proof"))
            }
            get("enrollments/{id}/proof") {
                call.staff { it.enroll || it.seePayments } ?: return@get
                val sale = synchronized(store) { store.sales.firstOrNull { it.id == call.parameters["id"] } }
                val bytes = sale?.proof ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "No proof")
                call.respondBytes(bytes, ContentType.parse(sale.proofMime))
            }
            get("manual-payments") {
                call.staff { it.seePayments || it.reviewPayments } ?: return@get
                val status = call.request.queryParameters["status"]
                val items = synchronized(store) { store.payments.map { it.view }.filter { status == null || it.status == status } }
                call.ok(ListSerializer(StaffPayment.serializer()), items)
            }
            get("manual-payments/{id}") {
                call.staff { it.seePayments || it.reviewPayments } ?: return@get
                val p = synchronized(store) { store.payments.firstOrNull { it.view.id == call.parameters["id"] }?.view }
                    ?: return@get call.fail(HttpStatusCode.NotFound, "not_found", "Payment not found")
                call.ok(StaffPayment.serializer(), p)
            }
            post("manual-payments/{id}/{action}") {
                call.staff { it.reviewPayments } ?: return@post
                val action = call.parameters["action"]
                val text = call.receiveText()
                val p = synchronized(store) { store.payments.firstOrNull { it.view.id == call.parameters["id"] } }
                    ?: return@post call.fail(HttpStatusCode.NotFound, "not_found", "Payment not found")
                if (p.view.status != "pending_review") return@post call.fail(HttpStatusCode.Conflict, "already_reviewed", "This payment was already reviewed")
                when (action) {
                    "approve" -> synchronized(store) { store.approve(p, stubJson.decodeFromString(StaffApproveBody.serializer(), text)) }
                    "reject" -> {
                        val reason = stubJson.decodeFromString(StaffRejectBody.serializer(), text).reason
                        synchronized(store) { p.view = p.view.copy(status = "rejected", rejectionReason = reason) }
                    }
                    else -> return@post call.fail(HttpStatusCode.NotFound, "not_found", "Unknown action")
                }
                call.ok()
            }
        }
    }
}
