/*
 * Checks the pure HR and payroll text helpers with fixed inputs: AD and BS month info and week
 * grids, month shifting, money and month formatting, and plan-line descriptions.
 */
package hr

import com.selvario.hr.HrTextFormatter
import com.selvario.hr.PlanLine
import com.selvario.payroll.PayrollFormatter
import kotlin.test.Test
import kotlin.test.assertEquals

class HrTextsTest {
    @Test
    fun `AD and BS month grids, money, months and plan lines`() {
        val ad = HrTextFormatter.buildMonthInfo("2026-02-10")!!
        assertEquals(HrTextFormatter.MonthInfo("ad:2026-02", "2026-02-01", "2026-02-28", "February 2026"), ad)
        val adGrid = HrTextFormatter.buildMonthGrid(ad, firstWorkingDay = 0)
        // 1 February 2026 is a Sunday and the month has 28 days, so with firstWorkingDay 0 it
        // fills exactly 4 rows of 7.
        assertEquals(4, adGrid.size)
        assertEquals("2026-02-01", adGrid[0][0])

        // 1 Baisakh 2081 was Saturday 13 April 2024, and Baisakh 2081 had 31 days.
        val bs = HrTextFormatter.buildNepaliMonth("2024-04-20", emptyList())!!
        assertEquals(HrTextFormatter.MonthInfo("bs:2081-01", "2024-04-13", "2024-05-13", "Baisakh 2081", "13 Apr to 13 May 2024"), bs)
        val bsGrid = HrTextFormatter.buildMonthGrid(bs, firstWorkingDay = 0)
        // 13 April 2024 is a Saturday, so it takes the seventh column after six blanks; 6 + 31 =
        // 37 cells need 6 rows.
        assertEquals(listOf(null, null, null, null, null, null, "2024-04-13"), bsGrid[0])
        assertEquals(6, bsGrid.size)
        // The month before ends the day before; 1 Baisakh 2082 was 14 April 2025.
        assertEquals("2024-04-12", HrTextFormatter.shiftMonth(bs, -1, emptyList())!!.to)
        assertEquals("bs:2082-01", HrTextFormatter.buildNepaliMonth("2025-04-14", emptyList())!!.key)
        // The day before 1 Baisakh 2082 still falls in month 12 of 2081.
        assertEquals("bs:2081-12", HrTextFormatter.buildNepaliMonth("2025-04-13", emptyList())!!.key)

        // Amounts are in hundredths: 123456789 is 1234567.89, grouped as 12,34,567 in the South
        // Asian style.
        assertEquals("Rs 12,34,567.89", PayrollFormatter.formatAmount(123_456_789, "NPR"))
        // 50000 hundredths is 500; sign adds a plus, and a zero fraction is left out.
        assertEquals("+Rs 500", PayrollFormatter.formatAmount(50_000, "NPR", sign = true))
        assertEquals("Baisakh 2081", PayrollFormatter.formatMonth("2081-01", "bs"))
        assertEquals("July 2026", PayrollFormatter.formatMonth("2026-07", "ad"))

        val line = PlanLine(plan = "Exam duty", place = "Hall A", who = "Tara Teacher", mine = true)
        assertEquals("Hall A · You · Exam duty", HrTextFormatter.describePlanLine(line, canSeeWho = true))
        assertEquals("Hall A · Exam duty", HrTextFormatter.describePlanLine(line.copy(mine = false), canSeeWho = false))
        // A line marked mine shows You even when canSeeWho is false.
        assertEquals("Hall A · You · Exam duty", HrTextFormatter.describePlanLine(line, canSeeWho = false))
    }
}
