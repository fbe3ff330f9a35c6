package com.selvario.staff

import api.ApiResult

suspend fun loadStaffHome(vm: StaffViewModel, forceRefresh: Boolean): ApiResult<StaffHome> {
    val r = vm.repository
    val year = vm.yearProvider.invoke().toInt()
    // The caller's forceRefresh is forwarded under the repository's parameter name force.
    return r.fetchHome(year = year, force = forceRefresh)
}
