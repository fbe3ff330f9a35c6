/*
 * Tests StaffViewModel against the in-process server: profile and permissions, the home screens,
 * the sales ledger, classes, paper checking, manual enrolment and payment decisions. Each app test
 * signs a staffer in through staffVm, which waits for the profile. It then starts loads that
 * publish into the model's state flows, or makes suspend calls that return ApiResult directly.
 * Results are checked against the server's in-memory state through staffStore, and against cache
 * keys in the preference store. Some tests run several TestApp blocks in a row to get a fresh app
 * for another user.
 */
package staff

import api.ApiResult
import com.selvario.staff.DateRange
import com.selvario.staff.EnrollRequest
import com.selvario.staff.StaffApproveBody
import com.selvario.staff.StaffFormatter
import com.selvario.staff.StaffViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import preferences.PreferenceStore
import stubs.staffStore
import testsupport.TestApp
import testsupport.await
import testsupport.until

class StaffJobsTest {

    /**
     * A Failure is not cast, so a refused call fails the test with ClassCastException instead of
     * giving a value.
     */
    private fun <T> ApiResult<T>.value(): T = (this as ApiResult.Success).value

    /** Signs in, resolves the view model and waits for the staffer profile. */
    private suspend fun TestApp.staffVm(userId: String): StaffViewModel {
        signIn(userId)
        val vm = get<StaffViewModel>()
        // signIn has already written the token and role, which refreshMe then uses; the wait
        // ensures every test starts with a loaded profile.
        vm.refreshMe()
        vm.meFlow.await { it != null }
        return vm
    }

    /**
     * The plan id comes from the course, so c2 gives "plan-c2", the plan the products call lists.
     * Every request records 1200.0 paid now and no balance.
     */
    private fun enrollRequest(studentId: String, courseId: String, proof: ByteArray? = null) =
        EnrollRequest("course", studentId, courseId, "plan-$courseId", paidNow = 1200.0, balance = null, proof = proof)

    @Test
    fun `profile and permissions for staff, refused for a student`() = runBlocking {
        TestApp().use { app ->
            val me = app.staffVm("t1").meFlow.value!!
            assertTrue(me.on && me.can.teacher && me.can.earnings)
            assertFalse(me.can.adminHome)
        }
        TestApp().use { app ->
            app.signIn("s1")
            val vm = app.get<StaffViewModel>()
            vm.refreshMe()
            // For a student role refreshMe leaves the profile null.
            assertFalse(vm.isStaffRole)
            assertNull(vm.meFlow.value)
            // A student account that claims a staff role is refused by the server (403): profile off.
            app.get<PreferenceStore>().putString("user_role", "instructor")
            // force makes refreshMe run again after the stored role changed. The answer is a
            // non-null profile switched off, not null.
            vm.refreshMe(force = true)
            assertEquals(false, vm.meFlow.await { it != null }!!.on)
        }
    }

    @Test
    fun `instructor home and admin home`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("t1")
            vm.refreshStaffHome()
            val home = vm.staffHomeFlow.await { it.value != null && !it.loading }.value!!
            assertEquals("k2", home.nextClass?.id)
            assertEquals(3, home.checking.waiting)
            assertEquals(1, home.earnings!!.paidOut.payouts)
            vm.refreshAdminHome()
            // Without the adminHome permission there is nothing to await, so a fixed 300 ms passes
            // before checking that no home was published.
            delay(300)
            assertNull(vm.adminHomeFlow.value.value) // needs the adminHome permission
        }
        TestApp().use { app ->
            val vm = app.staffVm("a1")
            vm.refreshAdminHome()
            // The login changes while a1's home is loading: it is still cached under a1, not t1.
            val prefs = app.get<PreferenceStore>().apply { putString("student_id", "t1") }
            val home = vm.adminHomeFlow.await { it.value != null && !it.loading }.value!!
            // The cache is written after the flow publishes, so the test polls the key, which is
            // "staff_admin_home_v1:" plus the user id.
            until { prefs.getString("staff_admin_home_v1:a1") != null }
            assertNull(prefs.getString("staff_admin_home_v1:t1"))
            assertEquals(1, home.waitingPayments.count)
            assertEquals(3, home.papers.waiting)
            assertEquals(1, home.papers.late)
        }
    }

    @Test
    fun `earnings and sales ledger with presets, refunds only, paging and hidden amounts`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("a1")
            // Twenty-one enrolments each add a sale. With the sales already in range the ledger
            // reaches 25 rows, as the totals check shows.
            repeat(21) { assertTrue(vm.enroll(enrollRequest("s1", "c3")) is ApiResult.Success) }
            // The WEEK preset is turned into from and to bounds around today's ISO date.
            val (from, to) = StaffFormatter.dateRangeBounds(DateRange.WEEK, LocalDate.now().toString())
            vm.fetchSales(from, to)
            val first = vm.salesFlow.await { it.loaded && !it.loading }
            // The first page holds 20 rows and reports that there are more.
            assertEquals(20, first.items.size)
            assertTrue(first.hasMore)
            // Load-more is dropped while the first page's job is still winding down after it published
            // the page, so it is repeated until the next page is under way.
            withTimeout(30_000) { while (vm.salesFlow.value.let { !it.loadingMore && it.items.size <= 20 }) { vm.loadMoreSales(); delay(20) } }
            // distinctBy guards against the second page repeating first-page rows: 20 plus 5 gives
            // 25 distinct ids.
            assertEquals(25, vm.salesFlow.await { it.items.size > 20 && !it.loadingMore }.items.distinctBy { it.id }.size)
            val earnings = vm.earningsFlow.await { it.data.value != null }.data.value!!
            assertEquals(25, earnings.totals.sales)
            assertEquals(1, earnings.totals.refunds)
            // Switching to refunds only reloads the ledger; only sale4 is left.
            vm.setRefundsOnly(true)
            val refunds = vm.salesFlow.await { it.refundsOnly && it.loaded && !it.loading }
            assertEquals(listOf("sale4"), refunds.items.map { it.id })
            vm.toggleHideAmounts()
            assertTrue(vm.hideAmountsFlow.value)
            // The hidden-amounts flag is saved as "1" under a key for the user, written
            // asynchronously, so it is polled.
            withTimeout(30_000) { while (app.get<PreferenceStore>().getString("staff_hide_amounts_v1:a1") != "1") delay(20) }
        }
    }

    @Test
    fun `classes - month calendar, class list, meeting start link`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("t1")
            // The month comes from the UTC date ten minutes from now, cut to "yyyy-MM". Just
            // before midnight UTC on a month's last day this asks for the next month.
            val month = Instant.now().plusSeconds(600).atOffset(ZoneOffset.UTC).toLocalDate().toString().take(7)
            vm.loadCalendar(month)
            val cal = vm.calendarFlow.await { it.value != null }.value!!
            assertTrue(cal.days.flatMap { it.items }.any { it.id == "k2" })
            assertEquals(listOf("k1", "k2"), vm.getClasses("c1").value()!!.items.map { it.id })
            val start = vm.getStart("k2").value()!!
            // Starting a class returns one meeting link, with the class now live.
            assertTrue(start.links.single().url.endsWith("/meet/m-k2"))
            assertEquals("live", start.klass?.state)
            // The start is also recorded on the server's class row.
            assertTrue(app.server.state.staffStore().classes.first { it.id == "k2" }.started)
            // Starting k3 is refused with 409.
            assertEquals(409, (vm.getStart("k3") as ApiResult.Failure).status)
        }
    }

    @Test
    fun `paper checking - backlog per test, queue, one paper`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("t1")
            vm.loadChecking()
            val checking = vm.checkingFlow.await { it.value != null }.value!!
            assertEquals(mapOf("tst1" to 2, "tst2" to 1), checking.tests.associate { it.id to it.waiting })
            assertEquals(listOf("p1", "p2"), vm.getQueue("tst1").value()!!.map { it.id })
            // Opening a paper locks it to the caller, by name in the answer and by id on the
            // server. The queue then shows who started checking it.
            val paper = vm.getPaper("p1").value()!!
            assertEquals("Tara Teacher", paper.lockedBy)
            assertEquals("checking", paper.status)
            assertEquals("t1", app.server.state.staffStore().papers.first { it.id == "p1" }.lockedById)
            assertEquals("Tara Teacher", vm.getQueue("tst1").value()!!.first().checkingStartedByName)
        }
    }

    @Test
    fun `manual enrolment - courses, products, students, enrol one at a time, upload proof`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("a1")
            val state = app.server.state
            assertEquals(3, vm.getCourses().value()!!.items.size)
            assertEquals("plan-c2", vm.getProducts("course", "chem").value()!!.items.single().plans.single().id)
            assertEquals("s1", vm.getStudents("asha").value()!!.items.single().id)
            assertFalse(state.isEnrolled("s1", "c2"))
            // A second enrolment while the first one is still being sent is refused as busy
            // (the server holds the first one open until the second has been answered).
            val gate = CompletableDeferred<Unit>().also { state.staffStore().enrolGate = it }
            // Both async blocks share runBlocking's thread. They start, in order, when the test
            // suspends on second.await().
            val first = async { vm.enroll(enrollRequest("s1", "c2", proof = byteArrayOf(1, 2, 3))) }
            val second = async { vm.enroll(enrollRequest("s1", "c2")) }
            // Awaiting the second answer before opening the gate is what keeps the first enrolment
            // in flight while the second is refused.
            assertEquals("busy", (second.await() as ApiResult.Failure).code)
            gate.complete(Unit)
            val answer = first.await().value()
            assertTrue(answer.proof.attached)
            assertTrue(state.isEnrolled("s1", "c2"))
            // Two calls, but only one waiting sale for s1 and c2.
            assertEquals(1, state.staffStore().sales.count { it.studentId == "s1" && it.courseId == "c2" && it.state == "waiting" })
            // Uploading proof again replaces the bytes stored with the sale; the link ends with
            // the enrolment id.
            val url = vm.uploadProof(answer.id!!, byteArrayOf(9, 8)).value()!!.url
            assertTrue(url!!.endsWith("/enrollments/${answer.id}/proof"))
            assertTrue(state.staffStore().sales.first { it.id == answer.id }.proof!!.contentEquals(byteArrayOf(9, 8)))
        }
    }

    @Test
    fun `manual payments - list, one payment, payouts, one sale, approve and reject`() = runBlocking {
        TestApp().use { app ->
            val vm = app.staffVm("a1")
            val state = app.server.state
            vm.loadPayments()
            assertEquals(listOf("mp1"), vm.paymentsFlow.await { it.value != null }.value!!.map { it.id })
            assertEquals("ESW-1001", vm.getPayment("mp1").value()!!.transactionIdText)
            assertEquals(1, vm.getPayouts().value()!!.items.size)
            assertEquals("Asha Student", vm.getSale("sale1").value()!!.student)
            // Approval grants the student the course and removes the item from the list.
            assertTrue(vm.approve("mp1", StaffApproveBody("ESW-1001")) is ApiResult.Success)
            // An approved item leaves an empty list, not a null one.
            assertEquals(emptyList(), vm.paymentsFlow.value.value)
            assertTrue(state.isEnrolled("s1", "c2"))
            assertEquals("approved", state.staffStore().manualPaymentStatus("s1", "c2")!!.status)
            // Deciding the same payment twice is refused with 409.
            assertEquals(409, (vm.approve("mp1", StaffApproveBody("ESW-1001")) as ApiResult.Failure).status)
        }
        TestApp().use { app ->
            val vm = app.staffVm("a1")
            vm.loadPayments()
            vm.paymentsFlow.await { it.value != null }
            assertTrue(vm.reject("mp1", "The screenshot is unreadable") is ApiResult.Success)
            assertEquals(emptyList(), vm.paymentsFlow.value.value)
            val status = app.server.state.staffStore().manualPaymentStatus("s1", "c2")!!
            // The rejection keeps the reason as written and grants no enrolment.
            assertEquals("rejected" to "The screenshot is unreadable", status.status to status.rejectionReason)
            assertFalse(app.server.state.isEnrolled("s1", "c2"))
        }
        TestApp().use { app ->
            // An instructor has no payments permission: the list is never fetched.
            val vm = app.staffVm("t1")
            vm.loadPayments()
            // Nothing is fetched for an instructor, so a fixed 300 ms wait precedes the check that
            // the list is still null.
            delay(300)
            assertNull(vm.paymentsFlow.value.value)
        }
    }
}
