package com.selvario.staff

import api.ApiResult

/** Admin home */
suspend fun loadAdminHome(vm: StaffViewModel, forceRefresh: Boolean): ApiResult<AdminHome> {
    val r = vm.repository
    // The year is read from the provider on every call, so a changed selection applies to the next
    // load.
    val year = vm.yearProvider.invoke().toInt()
    return r.fetchAdminHome(year = year, forceRefresh = forceRefresh)
}
