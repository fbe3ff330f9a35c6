package com.selvario.hr

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Bikram Sambat (BS) to Gregorian (AD) dates and back, by table: the length of every month of
 * the BS years the app shows (2070 to 2090), counted from 1 Baisakh 2070 = 14 April 2013.
 * A date outside the table throws.
 */
object BsCalendar {
    private const val FIRST_YEAR = 2070
    private val firstDay = LocalDate(2013, 4, 14)

    // Days in Baisakh ... Chaitra, one row per BS year from FIRST_YEAR.
    private val monthDays = listOf(
        intArrayOf(31, 31, 31, 32, 31, 31, 29, 30, 30, 29, 30, 30), // 2070
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30), // 2071
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 29, 30, 29, 30, 30), // 2072
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 31), // 2073
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30), // 2074
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30), // 2075
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30), // 2076
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31), // 2077
        intArrayOf(31, 31, 31, 32, 31, 31, 30, 29, 30, 29, 30, 30), // 2078
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30), // 2079
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 29, 30, 30), // 2080
        intArrayOf(31, 32, 31, 32, 31, 30, 30, 30, 29, 30, 29, 31), // 2081
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30), // 2082
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 29, 30, 29, 30, 30), // 2083
        intArrayOf(31, 31, 32, 31, 31, 30, 30, 30, 29, 30, 30, 30), // 2084
        intArrayOf(31, 32, 31, 32, 30, 31, 30, 30, 29, 30, 30, 30), // 2085
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30), // 2086
        intArrayOf(31, 31, 32, 31, 31, 31, 30, 30, 29, 30, 30, 30), // 2087
        intArrayOf(30, 31, 32, 32, 30, 31, 30, 30, 29, 30, 30, 30), // 2088
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30), // 2089
        intArrayOf(30, 32, 31, 32, 31, 30, 30, 30, 29, 30, 30, 30), // 2090
    )

    /** The number of days in BS [month] (1 = Baisakh ... 12 = Chaitra) of BS [year]. */
    fun daysInMonth(year: Int, month: Int): Int = months(year)[month - 1]

    /** The BS date of the AD date [year]-[month]-[day]. */
    fun toBs(year: Int, month: Int, day: Int): BsDate {
        var left = firstDay.daysUntil(LocalDate(year, month, day))
        require(left >= 0) { "$year-$month-$day is before the BS table" }
        var bsYear = FIRST_YEAR
        while (left >= months(bsYear).sum()) left -= months(bsYear++).sum()
        var bsMonth = 1
        while (left >= daysInMonth(bsYear, bsMonth)) left -= daysInMonth(bsYear, bsMonth++)
        return BsDate(y = bsYear, m = bsMonth, d = left + 1)
    }

    /** The AD date of the BS date [year]-[month]-[day]. */
    fun toAd(year: Int, month: Int, day: Int): LocalDate {
        require(month in 1..12 && day in 1..daysInMonth(year, month)) { "No BS date $year-$month-$day" }
        val days = (FIRST_YEAR until year).sumOf { months(it).sum() } +
            (1 until month).sumOf { daysInMonth(year, it) } + day - 1
        return firstDay.plus(DatePeriod(days = days))
    }

    private fun months(year: Int): IntArray =
        monthDays.getOrNull(year - FIRST_YEAR) ?: throw IllegalArgumentException("BS year $year is outside the table")
}
