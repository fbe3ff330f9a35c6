package com.selvario.payroll

import com.selvario.hr.HrTextFormatter
import com.selvario.staff.StaffFormatter

object PayrollFormatter {

    private val monthNames = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    // An amount in paisa, shown the way StaffFormatter shows money.
    fun formatAmount(paisa: Long, currency: String, sign: Boolean = false): String =
        StaffFormatter.formatMoney(paisa / 100.0, currency, defaultSign = sign)

    // "2026-07" -> "July 2026"; a "bs" calendar takes its own month names. Anything that is not
    // a "yyyy-MM" key comes back as it is.
    fun formatMonth(yyyyMm: String?, calendar: String?): String {
        // A null key becomes "", which fails the checks below and comes back as "".
        val key = yyyyMm.orEmpty()
        val year = key.take(4).toIntOrNull()
        val month = key.drop(5).toIntOrNull()
        // The length test comes first so that key[4] is never read on a shorter key. "2026-7" and
        // "2026-13" both come back unchanged.
        if (key.length != 7 || key[4] != '-' || year == null || month == null || month !in 1..12) {
            return key
        }
        val names = if (calendar == "bs")
            HrTextFormatter.nepaliMonthNames
        else monthNames
        // The month is 1..12 by the check above, so the index is 0..11.
        return names[month - 1] + " " + year
    }

    // A pay-run month, or the run's own title when it covers a custom period and has one.
    fun formatMonthOrLabel(
        yyyyMm: String, calendar: String, title: String, isCustomPeriod: Boolean,
    ): String =
        if (isCustomPeriod && title.isNotBlank()) title else formatMonth(yyyyMm, calendar)

    /**
     * The row's extra flag is what marks a custom period.
     */
    fun formatPaySlipRow(row: PaySlipRow): String =
        formatMonthOrLabel(row.periodKey, row.calendar, row.title, row.extra)

    fun formatPaySlip(slip: PaySlip): String =
        formatMonthOrLabel(slip.periodKey, slip.calendar, slip.title, slip.extra)

    // A custom period shows its month; a "bs" calendar shows its date range; anything else nothing.
    fun formatPeriod(calendar: String, start: String?, end: String?, isCustom: Boolean, yyyyMm: String): String =
        when {
            // A custom period shows its month, not the start and end dates.
            isCustom -> formatMonth(yyyyMm, calendar)
            calendar == "bs" -> HrTextFormatter.formatDateRange(start, end)
            else -> ""
        }

    /**
     * Any other status, blank included, reads "To be paid".
     */
    fun formatStatus(status: String): String = when (status) {
        "paid" -> "Paid"
        "part_paid" -> "Paid in part"
        else -> "To be paid"
    }

    // "25 of 31 days paid". Null when either count is missing.
    fun formatPayDays(payDays: PayDays?): String? {
        val payable = payDays?.payableDays ?: return null
        // The first elvis already returned on a null payDays, so payDays is non-null here.
        val monthDays = payDays.monthDays ?: return null
        return StaffFormatter.formatDecimal(payable) + " of " + StaffFormatter.formatDecimal(monthDays) + " days paid"
    }

    // The line's working, as "<qty> <unit> x <rate>", and its note.
    fun formatLineDetail(line: PayLine, currency: String): String = listOfNotNull(
        line.qty?.takeIf { line.unit.isNotBlank() }?.let { qty ->
            val per = if ((line.ratePaisa ?: 0L) > 0) " x ${formatAmount(line.ratePaisa!!, currency)}" else ""
            "${StaffFormatter.formatDecimal(qty)} ${line.unit}$per"
        },
        line.note.ifBlank { null },
    ).joinToString(" · ")

    // Basis points as a percent: whole numbers without decimals, from 100% on without a fraction.
    fun formatPercent(bp: Double?): String {
        if (bp == null) return ""
        val pct = bp / 100.0
        // From 100% on the fraction is cut off, not rounded; below it the value is rounded
        // half-even to two places. For example, 12345 bp gives 123.45, shown as "123%", and 3333
        // bp gives 33.33.
        val rounded = if (pct >= 100) pct.toLong().toDouble() else Math.rint(pct * 100) / 100
        // A whole value drops the ".0", so 1500 bp gives "15%" and 1250 bp gives "12.5%".
        val text = if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
        return "$text%"
    }

    // What one incentive line is called, by its kind.
    fun incentiveLineLabel(line: PayIncentiveLine): String {
        // With no sale this is "". Otherwise it joins only the non-blank parts of student and
        // title, so it can be "student: title", either one alone, or "".
        val saleText = line.sale?.let { listOf(it.student, it.title).filter { s -> s.isNotBlank() }.joinToString(": ") }.orEmpty()
        return when (line.kind) {
            "bonus" -> line.ruleName.ifBlank { "Bonus" }
            "sale" -> saleText.ifBlank { "A sale" }
            "override" -> if (saleText.isBlank()) "A sale of your team" else "Your team: $saleText"
            "clawback" -> if (saleText.isBlank()) "Taken back" else "Taken back: $saleText"
            "cap" -> "Over the plan's limit"
            else -> line.ruleName.ifBlank { "Incentive" }
        }
    }

    // The detail under a line: its rule, its percent of the basis, and its note.
    fun formatIncentiveDetail(line: PayIncentiveLine, currency: String): String = listOfNotNull(
        line.ruleName.takeIf { it.isNotBlank() && line.kind != "bonus" },
        line.bp?.takeIf { it > 0 && line.basisPaisa != 0L }
            ?.let { "${formatPercent(it)} of ${formatAmount(Math.abs(line.basisPaisa), currency)}" },
        line.note.ifBlank { null },
    ).joinToString(" · ")

    // The note under the incentive total; empty when there are no lines.
    fun formatIncentiveNote(incentive: PayIncentive, currency: String): String {
        // This guard matters for the next step: all() on an empty list is true, so without it an
        // empty incentive would read as paid.
        if (incentive.lines.isEmpty()) return ""
        val stamp = HrTextFormatter.formatDateTime(incentive.workedOutAt, currency)
        val allPaid = incentive.lines.all { it.paid }
        if (allPaid) {
            val paidMonth = formatMonth(incentive.month?.periodKey, incentive.month?.calendar)
            return "Paid with the salary of $paidMonth."
        }
        return "Not final until the office approves the month's pay." +
            if (stamp.isBlank()) "" else " Worked out $stamp."
    }

    // A teaching line's working, as "<qty> <unit> x <rate>", and its note.
    fun formatTeachLineDetail(line: PayTeachLine, currency: String): String = listOfNotNull(
        line.qty?.takeIf { line.unit.isNotBlank() }?.let { qty ->
            val per = if ((line.ratePaisa ?: 0L) > 0) " x ${formatAmount(line.ratePaisa!!, currency)}" else ""
            "${StaffFormatter.formatDecimal(qty)} ${line.unit}$per"
        },
        line.note.ifBlank { null },
    ).joinToString(" · ")

    // Minutes: "360 min".
    fun formatMinutes(minutes: Double): String = StaffFormatter.formatDecimal(minutes) + " min"

    /**
     * Any unknown type falls back to "Advance".
     */
    fun advanceTypeLabel(type: String): String = when (type) {
        "loan" -> "Loan"
        "festival_advance" -> "Festival advance"
        "share_advance" -> "Advance on course share"
        else -> "Advance"
    }

    // A route such as "payslip/{id}" as a screen and its argument; unknown routes go to "payslips".
    fun parseRoute(route: String?): Pair<String, String?> {
        // Blank segments are dropped, so "/payslip//42" reads as payslip "42". A bare "payslip"
        // with no id opens the list instead.
        val parts = route.orEmpty().split('/').filter { it.isNotBlank() }
        return when (parts.firstOrNull()) {
            "incentive" -> Pair("incentive", null)
            "teaching" -> Pair("teaching", null)
            "payslip" -> if (parts.size > 1) Pair("payslip", parts[1]) else Pair("payslips", null)
            "advances" -> Pair("advances", null)
            else -> Pair("payslips", null)
        }
    }

    // A button label for a route.
    fun routeButtonLabel(route: String?): String = when (parseRoute(route).first) {
        "incentive" -> "See my incentive"
        "teaching" -> "See my teaching pay"
        "payslip" -> "See the payslip"
        "advances" -> "See my advances"
        else -> "See my payslips"
    }
}
