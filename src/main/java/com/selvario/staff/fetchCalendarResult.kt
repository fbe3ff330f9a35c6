package com.selvario.staff

import api.ApiResult

suspend fun fetchCalendarResult(vm: StaffViewModel, month: String): ApiResult<StaffCalendar> {
    val r = vm.repository
    // The month string is passed through unchanged; the year comes from the provider at call time.
    val year = vm.yearProvider.invoke().toInt()
    return r.fetchCalendar(month = month, year = year)
}
