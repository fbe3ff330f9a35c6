/*
 * Drives the attendance view model against the server through whole flows: the status and its
 * capabilities, a teacher's class with door code and marks, a student's code check-in, staff day,
 * month, leave and correction requests, a manager's decisions, and the per-user offline cache.
 * Each test starts a TestApp, signs a user in, and polls view-model state or the server's
 * attendance book until a wall-clock deadline, because the view model loads on its own coroutines.
 * The server book is also used to seed data directly and to confirm what each call wrote.
 */
package attendance

import app.AppStart
import com.selvario.attendance.AttendanceViewModel
import com.selvario.attendance.CorrectionInput
import com.selvario.attendance.LeaveInput
import com.selvario.attendance.NewClass
import com.selvario.attendance.ReqPunch
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import preferences.PreferenceStore
import stubs.attendance
import testsupport.TestApp

class AttendanceTest {
    /**
     * Taken in UTC so it matches the Z-suffixed punch stamps built from it below.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    /**
     * Polls cond every 20 ms for up to 30 s of real time and fails with what in the message.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Refreshes [vm]'s status until [shown] holds for its `on`. A refresh is dropped while the last
     * fetch still writes its cache, so it is asked again, but never once the status is shown.
     */
    private fun refreshUntil(what: String, vm: AttendanceViewModel, shown: (Boolean?) -> Boolean) {
        vm.refreshStatus(force = true)
        until(what) { shown(vm.statusState.value?.on).also { if (!it) vm.refreshStatus(force = true) } }
    }

    /** Signs [userId] in and waits for the attendance status the server gives that login. */
    private fun TestApp.attendanceAs(userId: String): AttendanceViewModel {
        signIn(userId)
        val vm = get<AttendanceViewModel>()
        // Waits for on == true, which every login these tests use is expected to get.
        refreshUntil("status of $userId", vm) { it == true }
        return vm
    }

    @Test
    fun `status gives the capabilities and a 403 switches attendance off`() = TestApp().use { app ->
        val vm = app.attendanceAs("t1")
        // t1 is expected to hold the classes and staff capabilities but not student or team.
        val can = vm.statusState.value!!.can
        assertTrue(can.classes && can.staff && !can.student && !can.team)
        // Switching the server's attendance off makes the status call fail with a 403, which the
        // view model shows as on == false.
        app.server.state.attendance().off = true
        refreshUntil("status off", vm) { it == false }
        // With attendance off, loadMe ends with no value and not loading, rather than staying in a
        // loading state.
        vm.loadMe()
        assertNull(vm.meState.value.value)
        assertFalse(vm.meState.value.loading)
    }

    @Test
    fun `teacher creates a class, marks, resets, adds enrolled students and closes it`() = TestApp().use { app ->
        val vm = app.attendanceAs("t1")
        val book = app.server.state.attendance()
        // loadBatches is a suspend call, so it runs under runBlocking; c1 to c3 are the course
        // batches a class can be made for.
        assertEquals(listOf("c1", "c2", "c3"), runBlocking { vm.loadBatches("course", null) }.map { it.id })
        // createClass gives a pair of the created class and an error; mode code asks for a session
        // whose door shows a code.
        val (created, error) = runBlocking { vm.createClass(NewClass(refId = "c2", topic = "Acids", mode = "code")) }
        assertNull(error)
        val id = created!!.id
        // Creating a class refreshes the day's list on its own, and the new id appearing there
        // shows that refresh has landed.
        until("day's class list") { vm.classesState.value.data.value?.rows?.any { it.id == id } == true }
        vm.loadClass(id)
        // Only s2 is enrolled in c2 at this point, so the roll holds just s2.
        until("session and roll") { vm.classState.value.session?.door != null && vm.classState.value.roll.map { it.studentId } == listOf("s2") }
        // The door's session read lands before any mark (a late read would bring back the counts
        // from before the mark); its stamp is later than the first read's.
        val firstRead = vm.classState.value.doorAtMs
        // Sleeps 2 ms so the next read's millisecond stamp is sure to exceed firstRead.
        Thread.sleep(2)
        vm.openDoor()
        until("door read") { vm.classState.value.doorAtMs > firstRead }
        // The code the view model shows must equal the server session's code.
        assertEquals(book.sessions[id]!!.code, vm.classState.value.session!!.door!!.code)

        vm.markStudent("s2", "late")
        until("late mark on the server") { book.sessions[id]!!.marks["s2"]?.status == "late" }
        // The server mark and the session counts are waited on separately, since the counts come
        // from a later session read.
        until("late mark counted") { vm.classState.value.session?.counts?.late == 1 }
        // Marking the same status a second time toggles it off: the server drops the mark and the
        // roll shows none.
        vm.markStudent("s2", "late")
        until("mark toggled back to none") { book.sessions[id]!!.marks["s2"] == null }
        assertEquals("none", vm.classState.value.roll.single().status)
        vm.markStudent("s2", "absent")
        until("absent mark") { book.sessions[id]!!.marks["s2"]?.status == "absent" }
        // Reset clears every mark on the server and sets each roll row back to none.
        vm.resetSession("start over")
        until("marks reset") { book.sessions[id]!!.marks.isEmpty() && vm.classState.value.roll.single().status == "none" }

        // Enrols s1 in c2 after the class was made; enrollNewStudents adds only students missing
        // from the roll and reports how many, and the roll then lists s1 before s2.
        app.server.state.enrol("s1", "c2")
        assertEquals("1 student added.", runBlocking { vm.enrollNewStudents() })
        assertEquals(listOf("s1", "s2"), vm.classState.value.roll.map { it.studentId })
        // A null result is the success case here; once closed, the session no longer allows marks.
        assertNull(runBlocking { vm.closeClass() })
        assertEquals("closed", book.sessions[id]!!.status)
        assertFalse(vm.classState.value.session!!.canMark)
    }

    @Test
    fun `student checks in with the code the teacher's session shows`() = TestApp().use { app ->
        val teacher = app.attendanceAs("t1")
        // first of the pair is the created class.
        val id = runBlocking { teacher.createClass(NewClass(refId = "c1", topic = "Waves", mode = "code")) }.first!!.id
        teacher.loadClass(id)
        until("door code") { teacher.classState.value.session?.door != null }
        val code = teacher.classState.value.session!!.door!!.code

        // Signs s1 in on the same app, so the student side sees the class t1 just opened.
        val vm = app.attendanceAs("s1")
        // The month key is the yyyy-MM text that YearMonth.toString gives.
        val month = YearMonth.now(ZoneOffset.UTC).toString()
        vm.loadMine(month)
        until("month of classes") { vm.mineState.value.data.value?.classes?.any { it.classId == id } == true }
        // The open code-mode class with no mark for s1 is what makes hasClassAwaitingCode true.
        assertTrue(vm.hasClassAwaitingCode())
        // Builds a wrong code by raising the first digit by one and wrapping 9 to 0, so it differs
        // from the real code only in its first character; a code starting with 9 becomes one
        // starting with 0.
        val wrong = (code.first().digitToInt() + 1).mod(10).toString() + code.drop(1)
        val (refused, why) = runBlocking { vm.submitCode(wrong) }
        // A mismatch gives false with the reason text and writes no mark.
        assertFalse(refused)
        assertEquals("That code does not match an open class of yours.", why)
        assertNull(app.server.state.attendance().sessions[id]!!.marks["s1"])

        // A space inserted after the third character is still accepted, so it is ignored in the
        // match.
        val (ok, message) = runBlocking { vm.submitCode(code.take(3) + " " + code.drop(3)) }
        assertTrue(ok)
        assertEquals("You are marked present for Physics: Waves.", message)
        // The server records the source of the mark as code.
        assertEquals("code", app.server.state.attendance().sessions[id]!!.marks["s1"]!!.src)
        // The month view refreshes after the check-in and then counts one present class.
        until("mark in the month") { vm.mineState.value.data.value?.total?.present == 1 }
        assertEquals("present", vm.mineState.value.data.value!!.classes.single { it.classId == id }.status)
        // With s1 marked, no class awaits a code any longer.
        assertFalse(vm.hasClassAwaitingCode())
    }

    @Test
    fun `staff sees the own day, punches and month`() = TestApp().use { app ->
        val book = app.server.state.attendance()
        val t1 = app.server.state.user("t1")!!
        // Seeds the server book directly before any view model exists: t1 asks to correct today
        // with an 08:30 UTC in-punch, and a1 approves it.
        val fix = book.askCorrection(t1, CorrectionInput(day = today.toString(), punches = listOf(ReqPunch("${today}T08:30:00Z", "in")), reason = "Forgot"))
        book.decideRequest(app.server.state.user("a1")!!, fix.id, "approve", null)

        val vm = app.attendanceAs("t1")
        vm.loadMe()
        until("own day") { vm.meState.value.value != null }
        val me = vm.meState.value.value!!
        assertEquals("t1", me.employee!!.id)
        // The approved in-punch makes today present, and it is the only punch listed.
        assertEquals("present", me.today!!.status)
        assertEquals(listOf("${today}T08:30:00Z"), me.punches.map { it.at })
        // null asks for the current month, which has one row per calendar day.
        vm.loadMonth(null)
        until("month") { vm.monthState.value.data.value != null }
        val month = vm.monthState.value.data.value!!
        assertEquals(today.lengthOfMonth(), month.days.size)
        // Only today counts as present.
        assertEquals(1, month.totals.present)
    }

    @Test
    fun `staff asks for leave and cancels it`() = TestApp().use { app ->
        val vm = app.attendanceAs("t1")
        vm.loadLeave()
        until("leave") { vm.leaveState.value.balances != null }
        // casual and sick are the leave types, in that order, and casual starts with a balance of
        // 12.
        assertEquals(listOf("casual", "sick"), vm.leaveState.value.types.map { it.id })
        assertEquals(12.0, vm.leaveState.value.balances!!.types.first { it.typeId == "casual" }.balance)
        val from = today.plusDays(10).toString()
        assertNull(runBlocking { vm.requestLeave(LeaveInput("casual", from, today.plusDays(11).toString(), reason = "Wedding")) })
        until("own request listed") { vm.leaveState.value.requests.size == 1 }
        // The request runs from ten to eleven days ahead, two days counted inclusively, so 2.0 is
        // waiting against casual.
        assertEquals(2.0, vm.leaveState.value.balances!!.types.first { it.typeId == "casual" }.waiting)
        val id = vm.leaveState.value.requests.single().id
        // A null result is what a successful call gives here.
        assertNull(runBlocking { vm.cancelLeave(id) })
        until("cancel shown") { vm.leaveState.value.requests.single().status == "cancelled" }
        // The server's own leave record is cancelled too, not only the list on screen.
        assertEquals("cancelled", app.server.state.attendance().leaves[id]!!.status)
    }

    @Test
    fun `staff asks for a correction and cancels it`() = TestApp().use { app ->
        val vm = app.attendanceAs("t1")
        vm.loadRequests()
        // Waits for the first load so the size check below sees the new request and not an initial
        // empty list.
        until("requests loaded") { vm.requestState.value.loaded }
        val day = today.minusDays(1).toString()
        // Yesterday with a 17:00 UTC out-punch; the new request sits as pending on the server.
        assertNull(runBlocking { vm.requestCorrection(CorrectionInput(day = day, punches = listOf(ReqPunch("${day}T17:00:00Z", "out")), reason = "Left late")) })
        until("request listed") { vm.requestState.value.items.size == 1 }
        val id = vm.requestState.value.items.single().id
        assertEquals("pending", app.server.state.attendance().requests[id]!!.status)
        assertNull(runBlocking { vm.cancelRequest(id) })
        until("cancel shown") { vm.requestState.value.items.single().status == "cancelled" }
        assertEquals("cancelled", app.server.state.attendance().requests[id]!!.status)
    }

    @Test
    fun `manager approves and rejects the team's requests, once`() = TestApp().use { app ->
        val staff = app.attendanceAs("t1")
        // Same-day sick leave is one day, which later shows as 1.0 taken.
        assertNull(runBlocking { staff.requestLeave(LeaveInput("sick", today.toString(), today.toString(), reason = "Fever")) })
        // A correction may carry only a reason, with no punches.
        assertNull(runBlocking { staff.requestCorrection(CorrectionInput(day = today.toString(), reason = "Card lost")) })

        val vm = app.attendanceAs("a1")
        vm.loadTeam()
        // A count of 2 is the one leave and the one correction t1 just made.
        until("team pending") { vm.teamState.value.loaded && vm.teamState.value.totalCount == 2 }
        val leave = vm.teamState.value.leaves.single()
        val request = vm.teamState.value.requests.single()
        // The first flag picks leave (true) or correction (false) and the third picks approve or
        // reject; Recorded is the success text.
        assertEquals("Recorded", runBlocking { vm.decideRequest(true, leave.id, true, "Get well") })
        until("leave gone from the team") { !vm.teamState.value.loading && vm.teamState.value.leaves.isEmpty() }
        assertEquals("Recorded", runBlocking { vm.decideRequest(false, request.id, false, "Ask the office") })
        until("nothing pending") { !vm.teamState.value.loading && vm.teamState.value.totalCount == 0 }
        // Deciding the already approved leave again is refused with a message, so each request is
        // decided once.
        assertEquals("This request is already approved.", runBlocking { vm.decideRequest(false, leave.id, true, null) })
        val book = app.server.state.attendance()
        assertEquals("Get well", book.leaves[leave.id]!!.steps.single().note)
        assertEquals("rejected", book.requests[request.id]!!.status)

        // Back as t1, the same staff view model is refreshed for the new login before its leave
        // list is read.
        app.signIn("t1")
        refreshUntil("t1 status", staff) { it == true }
        staff.loadLeave()
        until("decision in own list") { staff.leaveState.value.requests.singleOrNull()?.status == "approved" }
        assertEquals(1.0, staff.leaveState.value.balances!!.types.first { it.typeId == "sick" }.taken)
        assertEquals(7.0, staff.leaveState.value.balances!!.types.first { it.typeId == "sick" }.balance)
    }

    @Test
    fun `the offline cache is kept per user and restored on start`() = TestApp().use { app ->
        val teacher = app.attendanceAs("t1")
        // A class in c1 with the default mode gives s1 one class in the month.
        runBlocking { teacher.createClass(NewClass(refId = "c1", topic = "Optics")) }
        val vm = app.attendanceAs("s1")
        vm.loadMine(null)
        until("classes") { vm.mineState.value.data.value?.classes?.size == 1 }
        val mine = vm.mineState.value.data.value
        // The status is cached by a write of its own, after the status is shown; the restart reads both.
        until("classes and status cached") {
            // Both cache keys carry the user id, and the status is written separately from the
            // month.
            app.get<PreferenceStore>().run { getString("att:s1:mine:30") != null && getString("att:s1:status") != null }
        }

        // Under s2 the status refresh shows no s1 month; switching back to s1 brings the same
        // month back from the s1 cache.
        app.signIn("s2")
        vm.refreshStatus()
        assertNull(vm.mineState.value.data.value)
        app.signIn("s1")
        vm.refreshStatus()
        assertEquals(mine, vm.mineState.value.data.value)

        // Stops the whole program and starts it again over the same server and data dir; the new
        // view model is a different instance that reads s1's month and student status from the
        // stored cache.
        AppStart.stop()
        val restarted = AppStart.start(app.baseUrl, app.dataDir).get<AttendanceViewModel>()
        assertNotEquals(vm, restarted)
        assertEquals(mine, restarted.mineState.value.data.value)
        assertEquals(true, restarted.statusState.value?.can?.student)
    }
}
