/*
 * Exercises the payroll store for teacher t1 against the test server, waiting on each of the
 * store's flows until the wanted value arrives. The status must be refreshed first. The first test
 * then walks payslips, one slip and its PDF, incentives, teaching and advances. The second removes
 * t1 from the server's staff and checks that a forced refresh turns payroll off.
 */
package hr

import app.net.httpClientQualifier
import com.selvario.payroll.PayrollFormatter
import com.selvario.payroll.PayrollStore
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.hr
import testsupport.TestApp

class PayrollTest {
    @Test
    fun `status gate, paged payslips, one slip, its PDF link, incentive, teaching and advances`() = TestApp().use { app ->
        app.signIn("t1")
        val pay = app.get<PayrollStore>()
        val server = app.server.state.hr()
        pay.refresh()
        assertTrue(pay.status.await { it != null }!!.isEmployeeActive)

        pay.loadPayslips()
        assertEquals(10, pay.payslips.await { it.value?.size == 10 }.value!!.size)
        assertTrue(pay.canLoadMore.value)
        pay.loadMorePayslips()
        val rows = pay.payslips.await { it.value?.size == 20 }.value!!
        // Pages hold 10 payslips each and run newest first, so the two pages must equal t1's 20
        // highest slip ids in descending order.
        assertEquals(server.slips["t1"]!!.map { it.id }.sortedDescending().take(20), rows.map { it.id })

        val row = rows[1]
        pay.loadSlip(row.id)
        val slip = pay.slip.await { it.id == row.id && it.data.value != null }.data.value!!
        assertEquals(5_000_000L, slip.grossPaisa)
        assertEquals("Rs 45,000", PayrollFormatter.formatAmount(slip.netPaisa, slip.currency))

        val link = runBlocking { pay.getPaySlipLink(row.id) }
        assertTrue(link.ok)
        // The link must be the one the server recorded for this slip, and single also requires
        // that the server made exactly one.
        assertEquals(link.value, server.links.single { it.first == row.id }.second)
        val file = runBlocking { app.koin.get<HttpClient>(httpClientQualifier()).get(link.value!!.url).readRawBytes() }
        // The file fetched through the qualified HTTP client must begin with a PDF header line
        // followed by a comment line carrying the slip title.
        assertTrue(String(file).startsWith("%PDF-1.4\n% ${slip.title}"))

        pay.loadIncentive(null)
        val now = pay.incentives.await { it.asked == null && it.data.value != null }.data.value!!
        assertEquals(150_000L, now.totals.netPaisa)
        pay.loadIncentive(now.month!!.prev)
        val last = pay.incentives.await { it.asked == now.month!!.prev && it.data.value != null }.data.value!!
        assertEquals(listOf("Bikash Student: Chemistry"), last.lines.map { PayrollFormatter.incentiveLineLabel(it) })

        pay.loadTeaching(null)
        val teaching = pay.teachings.await { it.data.value != null }.data.value!!
        assertEquals(2, teaching.classes.size)
        // 135 / 60 × 60,000 is 2.25 × 60,000 = 135,000, compared as a Double.
        assertEquals(135.0 / 60 * 60_000, teaching.payablePaisa.toDouble())

        pay.loadAdvances()
        assertEquals(2_000_000L, pay.advances.await { it.value != null }.value!!.leftPaisa)
    }

    @Test
    fun `a 403 status turns payroll off`() = TestApp().use { app ->
        app.signIn("t1")
        val pay = app.get<PayrollStore>()
        pay.refresh()
        pay.status.await { it?.isEmployeeActive == true }
        pay.loadPayslips()
        pay.payslips.await { it.value != null }

        app.server.state.hr().staff.remove("t1")
        // Refreshed with force after t1 is gone from the server's staff; the store must then
        // report the employee inactive, payroll off and no payslips.
        pay.refresh(force = true)
        assertFalse(pay.status.await { it?.isEmployeeActive == false }!!.on)
        assertNull(pay.payslips.await { it.value == null }.value)
    }
}
